package com.calvodex.sdpod.v3api.entity;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Locale;

/**
 * The fields of API entities.
 */
public final class EntityFields {

    private EntityFields() {
    }

    /** The field that identifies the entity's records: its table's key column. */
    public static Field getIdentifierField(Entity entity) throws Exception {
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(entity.getTableName());
        return new Field(table.getPrimaryKeyColumns().get(0).toLowerCase(Locale.ROOT));
    }

    public static class Field {

        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
