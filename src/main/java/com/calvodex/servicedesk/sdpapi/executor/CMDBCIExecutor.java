/*
 * Turns an API call on configuration items into reads or writes of the CI table and answers with a
 * reply document listing the rows involved. performOperation first gathers the items as maps of
 * field name to text, either from the URL's item id when there is no input or from the ci elements
 * of the XML or JSON input. It then dispatches on operationName to add, read or update, and update
 * also deletes. FIELDS ties each API field to its column, limits which input elements count and
 * fixes the order of fields in the reply. Each successful call ends with a Details element of one
 * ci per row under the reply's operation element.
 */
package com.calvodex.servicedesk.sdpapi.executor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The inventory items (configuration items, table CI) of the API module "cmdb". The input names
 * items as &lt;ci&gt; elements of the &lt;API version="1.0"&gt; root, each with the fields it
 * gives: &lt;id&gt;, &lt;name&gt;, &lt;type&gt;, &lt;description&gt; (JSON input the same
 * as objects, e.g. {"ci": [{"name": "mail-01"}]}). Read returns the items
 * that match any given item in all its fields (every item when none is given); add stores items
 * that have a name; update sets the given fields of the item with the id; delete removes the
 * items with the ids. The reply lists the items read, added, updated or deleted.
 */
public class CMDBCIExecutor extends SDPAPIModuleExecutor {

    private static final String TABLE = "CI";
    /**
     * Insertion order matters: reply items list their fields as id, name, type, description,
     * createdby.
     */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("id", "CIID");
        FIELDS.put("name", "CINAME");
        FIELDS.put("type", "CITYPE");
        FIELDS.put("description", "DESCRIPTION");
        FIELDS.put("createdby", "CREATEDBY");
    }

    public CMDBCIExecutor(String operationName, Long technicianID) {
        super(operationName, technicianID);
    }

    @Override
    public Object performOperation(Object input, ArrayList<String> urlTokens, Object context) throws Exception {
        List<Map<String, String>> items = new ArrayList<>();
        if (input == null) {
            Map<String, String> item = new LinkedHashMap<>();
            // A URL request names one item by the path token after the module; a path with only
            // the module makes get(1) throw IndexOutOfBoundsException.
            item.put("id", urlTokens.get(1));
            items.add(item);
        } else {
            // JSON input names the same elements: it is read as the XML document it converts to
            Document doc = input instanceof JSONObject ? SecurityUtil.getDocumentBuilder().parse(new InputSource(new StringReader(XML.toString(input, "API")))) : (Document) input;
            NodeList cis = doc.getDocumentElement().getElementsByTagName("ci");
            for (int i = 0; i < cis.getLength(); i++) {
                items.add(getFields((Element) cis.item(i)));
            }
        }
        // Only read may go on with no items; a ci element without known fields still counts as an
        // item, an empty map.
        if (items.isEmpty() && !"read".equals(operationName)) {
            throw new SDPAPIException("The input names no item.", 3002);
        }
        List<Row> rows;
        if ("add".equals(operationName)) {
            rows = add(items);
        } else if ("read".equals(operationName)) {
            rows = read(items);
        } else {
            // Every operation name other than add and read lands here, and only "delete" deletes;
            // any other name updates.
            rows = update(items, "delete".equals(operationName));
        }
        Document reply = SDPAPIUtil.getInstance().getResponseDocument(operationName, 200, "Success", "Performed " + operationName + " on " + rows.size() + " item(s).");
        Element details = reply.createElement("Details");
        for (Row row : rows) {
            Element ci = reply.createElement("ci");
            for (Map.Entry<String, String> field : FIELDS.entrySet()) {
                Element value = reply.createElement(field.getKey());
                // A null column becomes an empty element, so every ci in the reply carries all
                // five fields.
                value.setTextContent(row.getString(field.getValue()) == null ? "" : row.getString(field.getValue()));
                ci.appendChild(value);
            }
            details.appendChild(ci);
        }
        reply.getElementsByTagName("operation").item(0).appendChild(details);
        return reply;
    }

    /** The known fields an item element gives, by field name. */
    private static Map<String, String> getFields(Element ci) {
        Map<String, String> item = new LinkedHashMap<>();
        // Element names match case-insensitively; a repeated field keeps its last value, so
        // <name>a</name><name>b</name> gives "b".
        for (Node child = ci.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && FIELDS.containsKey(child.getNodeName().toLowerCase(Locale.ROOT))) {
                item.put(child.getNodeName().toLowerCase(Locale.ROOT), child.getTextContent().trim());
            }
        }
        return item;
    }

    private static Object getValue(String field, String text) throws SDPAPIException {
        // Only id and createdby are numeric; e.g. "12" becomes 12L while "abc" throws code 3002.
        if (!"id".equals(field) && !"createdby".equals(field)) {
            return text;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            throw new SDPAPIException("Invalid " + field + ": " + text, 3002);
        }
    }

    private static List<Row> getRows(DataObject dobj) throws Exception {
        List<Row> rows = new ArrayList<>();
        for (Iterator<Row> it = dobj.getRows(TABLE); it.hasNext(); ) {
            rows.add(it.next());
        }
        return rows;
    }

    private List<Row> read(List<Map<String, String>> items) throws Exception {
        Criteria criteria = null;
        for (Map<String, String> item : items) {
            Criteria match = null;
            for (Map.Entry<String, String> field : item.entrySet()) {
                // Fields of one item are joined with AND and items with OR: {name: a, type: db}
                // and {id: 7} give (CINAME = a AND CITYPE = db) OR CIID = 7.
                Criteria c = new Criteria(Column.getColumn(TABLE, FIELDS.get(field.getKey())), getValue(field.getKey(), field.getValue()), QueryConstants.EQUAL);
                match = match == null ? c : match.and(c);
            }
            // An item with no fields adds nothing, so when every item is empty the criteria stay
            // null, as with no items.
            if (match != null) {
                criteria = criteria == null ? match : criteria.or(match);
            }
        }
        List<Row> rows = getRows(DataAccessUtil.getInstance().get(TABLE, criteria));
        // An empty result is an error (3008), not an empty reply.
        if (rows.isEmpty()) {
            throw new SDPAPIException("No item matches the request.", 3008);
        }
        return rows;
    }

    private List<Row> add(List<Map<String, String>> items) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (Map<String, String> item : items) {
            // A nameless item throws before the single add call, so none of the items is stored.
            if (item.get("name") == null || item.get("name").isEmpty()) {
                throw new SDPAPIException("Each item to add needs a name.", 3002);
            }
            Row row = new Row(TABLE);
            row.set("CINAME", item.get("name"));
            row.set("CITYPE", item.get("type"));
            row.set("DESCRIPTION", item.get("description"));
            // The creator is always the calling technician; id and createdby in the input are
            // ignored.
            row.set("CREATEDBY", technicianID);
            dobj.addRow(row);
        }
        return getRows(DataAccessUtil.getInstance().add(dobj));
    }

    /** Sets the given fields of the items with the ids, or deletes those items. */
    private List<Row> update(List<Map<String, String>> items, boolean delete) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Map<String, String> item : items) {
            // Every id is checked and converted before the store is read, so one bad item fails
            // the whole call.
            if (item.get("id") == null) {
                throw new SDPAPIException("Each item to " + operationName + " needs its id.", 3002);
            }
            ids.add((Long) getValue("id", item.get("id")));
        }
        // One IN query fetches all the rows; each item's row is then found in that data object by
        // its id.
        DataObject dobj = DataAccessUtil.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "CIID"), ids.toArray(), QueryConstants.IN));
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Row row = dobj.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "CIID"), ids.get(i), QueryConstants.EQUAL));
            if (row == null) {
                throw new SDPAPIException("No item has the id " + ids.get(i) + ".", 3008);
            }
            for (Map.Entry<String, String> field : items.get(i).entrySet()) {
                // Updates never change id or createdby, and the given values are set as text.
                if (!delete && !"id".equals(field.getKey()) && !"createdby".equals(field.getKey())) {
                    row.set(FIELDS.get(field.getKey()), field.getValue());
                }
            }
            rows.add(row);
        }
        // Rows are marked only after every id was found, so a missing id leaves the store
        // unchanged.
        for (Row row : rows) {
            if (delete) {
                dobj.deleteRow(row);
            } else {
                dobj.updateRow(row);
            }
        }
        DataAccessUtil.getInstance().update(dobj);
        return rows;
    }
}
