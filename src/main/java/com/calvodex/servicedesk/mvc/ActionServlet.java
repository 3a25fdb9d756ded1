package com.calvodex.servicedesk.mvc;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dispatcher of a handler (init-param handler: a class with
 * execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)). For a logged-in
 * user it fills the form bean (init-param form) from the request's parameters by its setters,
 * calls the handler and forwards to the view of the forward it returns: init-param forwards
 * ("name=path,...", an empty path for none) or the init-param view. A null forward means the
 * handler wrote the response itself.
 */
public class ActionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient Object handler;
    private transient Method execute;
    private Class<? extends ActionForm> formClass;
    private transient ActionMapping mapping;

    @Override
    public void init() throws ServletException {
        try {
            handler = Class.forName(getInitParameter("handler")).getDeclaredConstructor().newInstance();
            execute = handler.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
            formClass = Class.forName(getInitParameter("form")).asSubclass(ActionForm.class);
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        Map<String, String> forwards = new LinkedHashMap<>();
        String config = getInitParameter("forwards");
        for (String forward : config == null ? new String[0] : config.split(",")) {
            if (forward.contains("=")) {
                forwards.put(forward.substring(0, forward.indexOf('=')).trim(), forward.substring(forward.indexOf('=') + 1).trim());
            }
        }
        mapping = new ActionMapping(forwards, getInitParameter("view"));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        if (ServiceDeskUtil.getInstance().getLoggedInUserID(req) == null) {
            res.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8");
        }
        ActionForward forward;
        try {
            forward = (ActionForward) execute.invoke(handler, mapping, fillForm(req), req, res);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        if (forward != null && forward.getPath() != null && !forward.getPath().isEmpty() && !res.isCommitted()) {
            req.setAttribute("forward", forward.getName());
            req.getRequestDispatcher(forward.getPath()).forward(req, res);
        }
    }

    /** The form bean with each property that has a parameter set from it; a value of the wrong type stays unset. */
    private ActionForm fillForm(HttpServletRequest req) throws ReflectiveOperationException {
        ActionForm form = formClass.getDeclaredConstructor().newInstance();
        for (Method setter : formClass.getMethods()) {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1 || setter.getName().length() < 4) {
                continue;
            }
            String property = setter.getName().substring(3, 4).toLowerCase(Locale.ROOT) + setter.getName().substring(4);
            String[] values = req.getParameterValues(property);
            if (values == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            try {
                if (type == String[].class) {
                    setter.invoke(form, (Object) values);
                } else if (!values[0].isEmpty()) {
                    setter.invoke(form, type == Long.class ? Long.valueOf(values[0].trim()) : values[0].trim());
                }
            } catch (IllegalArgumentException e) {
                // not a value of the property's type: left unset, as an empty field is
            }
        }
        return form;
    }
}
