/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** The fields of one class; changes need a write transaction. */
public class RealmObjectSchema {

    private final DynamicRealm realm;
    private final String className;

    RealmObjectSchema(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    private RealmStore.ClassDef cls() {
        realm.checkOpen();
        return realm.store.existing(className);
    }

    private RealmStore.ClassDef writable(String fieldName, boolean isNew) {
        RealmStore.ClassDef cls = cls();
        realm.store.checkWrite();
        if (isNew && cls.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        if (!isNew) {
            cls.field(fieldName);
        }
        return cls;
    }

    /** Adds a nullable field; every integer class is kept as INTEGER. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        RealmFieldType type;
        if (fieldType == String.class) {
            type = RealmFieldType.STRING;
        } else if (fieldType == Integer.class || fieldType == Long.class || fieldType == Short.class || fieldType == Byte.class) {
            type = RealmFieldType.INTEGER;
        } else if (fieldType == Boolean.class) {
            type = RealmFieldType.BOOLEAN;
        } else if (fieldType == Float.class) {
            type = RealmFieldType.FLOAT;
        } else if (fieldType == Double.class) {
            type = RealmFieldType.DOUBLE;
        } else if (fieldType == Date.class) {
            type = RealmFieldType.DATE;
        } else if (fieldType == byte[].class) {
            type = RealmFieldType.BINARY;
        } else {
            // Primitive classes such as int.class or boolean.class end up here in this stub,
            // whereas Realm accepts them and makes the field non-nullable.
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        synchronized (realm.store) {
            writable(fieldName, true).fields.put(fieldName, new RealmStore.FieldDef(type, null));
        }
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        synchronized (realm.store) {
            RealmStore.FieldDef field = writable(fieldName, false).field(fieldName);
            if (field.indexed) {
                throw new IllegalStateException(fieldName + " already has an index.");
            }
            if (field.type != RealmFieldType.STRING && field.type != RealmFieldType.INTEGER
                    && field.type != RealmFieldType.BOOLEAN && field.type != RealmFieldType.DATE) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of type " + field.type + " cannot be indexed");
            }
            field.indexed = true;
        }
        return this;
    }

    /** Makes an existing STRING or INTEGER field, whose values are all different, the primary key. */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        synchronized (realm.store) {
            RealmStore.ClassDef cls = writable(fieldName, false);
            if (cls.primaryKey != null) {
                throw new IllegalStateException("A primary key is already defined");
            }
            RealmFieldType type = cls.field(fieldName).type;
            if (type != RealmFieldType.STRING && type != RealmFieldType.INTEGER) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of type " + type + " cannot be a primary key");
            }
            Set<Object> seen = new HashSet<>();
            for (RealmStore.Row row : cls.rows) {
                if (!seen.add(row.values.get(fieldName))) {
                    throw new IllegalArgumentException("Field '" + fieldName + "' holds duplicate values");
                }
            }
            // Realm also indexes a field when it becomes the primary key, but this stub leaves
            // indexed unset, so hasIndex still answers false for that field afterwards.
            cls.primaryKey = fieldName;
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addLink(fieldName, RealmFieldType.LIST, objectSchema);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return addLink(fieldName, RealmFieldType.OBJECT, objectSchema);
    }

    private RealmObjectSchema addLink(String fieldName, RealmFieldType type, RealmObjectSchema objectSchema) {
        synchronized (realm.store) {
            realm.store.existing(objectSchema.className);
            writable(fieldName, true).fields.put(fieldName, new RealmStore.FieldDef(type, objectSchema.className));
        }
        return this;
    }

    public String getClassName() {
        return cls().name;
    }

    public Set<String> getFieldNames() {
        synchronized (realm.store) {
            return new LinkedHashSet<>(cls().fields.keySet());
        }
    }

    public RealmFieldType getFieldType(String fieldName) {
        return cls().field(fieldName).type;
    }

    public String getPrimaryKey() {
        String key = cls().primaryKey;
        if (key == null) {
            throw new IllegalStateException(className + " doesn't have a primary key.");
        }
        return key;
    }

    public boolean hasField(String fieldName) {
        return cls().fields.containsKey(fieldName);
    }

    public boolean hasIndex(String fieldName) {
        return cls().field(fieldName).indexed;
    }

    public boolean hasPrimaryKey() {
        return cls().primaryKey != null;
    }
}
