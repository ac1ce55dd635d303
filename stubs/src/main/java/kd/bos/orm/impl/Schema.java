/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): creates the H2 tables of entities from their metadata (head
 * table with its pk column, entry tables with pk, parent id and fseq, one column per stored field), and fills the
 * platform's form-design table (bos_entityobject) with one row per metadata file.
 */
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.H2;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Schema {

    private static final Log LOG = LogFactory.getLog(Schema.class);

    private static final Set<String> DONE = new HashSet<>(64);

    private static boolean all;

    /** 建立 classpath 上全部元数据的表（只做一次）。 */
    public static synchronized void ensureAll() {
        if (all) {
            return;
        }
        all = true;
        for (String key : EntityMetadataCache.allKeys()) {
            try {
                ensure(EntityMetadataCache.getDataEntityType(key));
            } catch (KDException e) {
                LOG.error("metadata " + key + ": " + e.getMessage());
            }
        }
        if (!EntityMetadataCache.exists("bos_entityobject")) {
            return;
        }
        try (TXHandle h = TX.notSupported()) {
            for (String key : EntityMetadataCache.allKeys()) {
                try {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(key);
                    DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
                    row.set("id", key);
                    row.set("number", key);
                    row.set("name", type.getDisplayName().getLocaleValue());
                    row.set("inheritpath", type.getInheritPath() == null ? "" : type.getInheritPath());
                    OrmEngine.save(row);
                } catch (KDException e) {
                    LOG.error("metadata " + key + ": " + e.getMessage());
                }
            }
        }
    }

    public static synchronized void ensure(MainEntityType type) {
        if (!DONE.add(type.getName())) {
            return;
        }
        try (Connection c = H2.newConnection(true); Statement st = c.createStatement()) {
            create(st, type, null);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static void create(Statement st, EntityType type, EntityType parent) throws SQLException {
        String table = type.getAlias();
        if (!table.isEmpty()) {
            IDataEntityProperty pk = type.getPrimaryKey();
            st.execute("create table if not exists " + table + " (" + pk.getAlias() + " " + pkType(pk) + " not null primary key)");
            if (parent != null && !parent.getAlias().isEmpty()) {
                IDataEntityProperty ppk = parent.getPrimaryKey();
                st.execute("alter table " + table + " add column if not exists " + ppk.getAlias() + " " + pkType(ppk));
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                create(st, (EntityType) ((DynamicCollectionProperty) p).getItemType(), type);
            } else if (!table.isEmpty() && !p.isDbIgnore() && p != type.getPrimaryKey()) {
                st.execute("alter table " + table + " add column if not exists " + p.getAlias() + " " + columnType(p));
            }
        }
    }

    static String pkType(IDataEntityProperty pk) {
        return pk.getPropertyType() == String.class ? "varchar(100)" : "bigint";
    }

    static String columnType(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            return "varchar default ''";
        }
        if (p instanceof BasedataProp) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            boolean text = EntityMetadataCache.exists(ref)
                && EntityMetadataCache.getDataEntityType(ref).getPrimaryKey().getPropertyType() == String.class;
            return text ? "varchar(100) default ''" : "bigint default 0";
        }
        Class<?> t = p.getPropertyType();
        if (t == Long.class) {
            return "bigint default 0";
        }
        if (t == Integer.class) {
            return "int default 0";
        }
        if (t == java.math.BigDecimal.class) {
            return "decimal(38,10) default 0";
        }
        if (t == Boolean.class) {
            return "char(1) default '0'";
        }
        if (java.util.Date.class.isAssignableFrom(t)) {
            return "timestamp";
        }
        return t == String.class || t == ILocaleString.class ? "varchar default ''" : "varchar";
    }
}
