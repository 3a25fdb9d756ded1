/*
 * Plain holder for one report column's settings, with no methods, so callers read and write every
 * public field directly; among the fields that have initializers, the references start null and
 * the boolean flags start false, except is_db_column_available.
 */
package com.adventnet.servicedesk.reports.utils;

public class ColumnData {
	/**
	 * A primitive with no initializer, so it reads 0 until a caller sets it.
	 */
	public int COLUMN_INDEX;
	public String COLUMN_ID;
	public String SMID;
	public String COLUMN_NAME;
	public String DISPLAY_NAME;
	public String DISPLAY_STATUS;
	public String MAP2SUBMODULE;
	public String DATA_TYPE;
	public String URL;
	public String alignment;
	public Object lookup_entity = null;
    public String lookup_entity_attribute = null;
    public Object udf_holder = null;
    public Object group_holder=null;
    public String href_field = null;
    public String href = null;
    public boolean is_partial_field = false;
    public String client_meta_info_type;
    public boolean contains_partial_field = false;
    public String display_conversion_type = null;
    public String partial_field_holder;    
    public boolean is_encrypted_field = false;
    public boolean stop_parent_selection = false;
    public String entity_name = null;
    public String display_type;
    public boolean is_multi_select_field=false;
    /**
     * Starts true, unlike every other boolean flag here, which starts false; a caller has to clear
     * it explicitly.
     */
    public boolean is_db_column_available=true;
}
