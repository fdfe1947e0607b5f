/*
 * Maps a model with three nullable string fields, appName, identifier and json, onto rows of a
 * Realm table and reads and writes those fields through the row it is bound to. A static schema
 * describes the three string columns, and the nested column-info class resolves each column's key
 * from a live schema. To copy an unmanaged object in, d first returns objects already held by a
 * Realm at the same path, and c then builds a row and wraps it with h. A cache keyed by the source
 * object makes repeated copies of one object return one proxy.
 */
package io.realm;

import com.weldero.mobile.android.models.RealmGenericModel;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Row;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class l1 extends RealmGenericModel
    implements RealmObjectProxy, m1 {

    /**
     * Built once when the class loads and handed out unchanged by g().
     */
    private static final OsObjectSchemaInfo a = f();

    /**
     * Column keys used by every accessor; set in b() from the shared object context.
     */
    private a_2 b;
    private ProxyState<RealmGenericModel> c;

    l1() {
        c.n();
    }

    /**
     * Sets up the proxy once: the early return keeps an existing state from being replaced on a
     * second call. The realm, row and column info are all taken from the shared object context
     * that h fills before it constructs a proxy.
     */
    @Override
    public void b() {
        if (c != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.m.get();
        b = (a_2) context.c();

        c = new ProxyState<RealmGenericModel>(this);
        c.p(context.e());
        c.q(context.f());
        c.m(context.b());
        c.o(context.d());
    }

    @Override
    public ProxyState<?> a() {
        return c;
    }

    /**
     * Calls A() on the proxy's realm before reading, then reads the appName column from the bound
     * row; an empty column comes back as null.
     */
    @Override
    public String realmGet$appName() {
        c.d().A();
        return c.e().o(b.e);
    }

    /**
     * When g() on the proxy state is true, the write goes through the row's table with the row's
     * Q() value and a final true argument, and is dropped when c() is false. Otherwise A() is
     * called on the realm first and the row is written directly. In both paths a null value clears
     * the column with its own call rather than being stored as a string.
     */
    @Override
    public void realmSet$appName(String value) {
        if (c.g()) {
            if (!c.c()) {
                return;
            }
            Row row = c.e();
            if (value == null) {
                row.v().C(b.e, row.Q(), true);
            } else {
                row.v().D(b.e, row.Q(), value, true);
            }
        } else {
            c.d().A();
            if (value == null) {
                c.e().A(b.e);
            } else {
                c.e().k(b.e, value);
            }
        }
    }

    @Override
    public String realmGet$identifier() {
        c.d().A();
        return c.e().o(b.f);
    }

    /**
     * Follows the same two write paths as the appName setter, for the identifier column.
     */
    @Override
    public void realmSet$identifier(String value) {
        if (c.g()) {
            if (!c.c()) {
                return;
            }
            Row row = c.e();
            if (value == null) {
                row.v().C(b.f, row.Q(), true);
            } else {
                row.v().D(b.f, row.Q(), value, true);
            }
        } else {
            c.d().A();
            if (value == null) {
                c.e().A(b.f);
            } else {
                c.e().k(b.f, value);
            }
        }
    }

    @Override
    public String realmGet$json() {
        c.d().A();
        return c.e().o(b.g);
    }

    /**
     * Follows the same two write paths as the appName setter, for the json column.
     */
    @Override
    public void realmSet$json(String value) {
        if (c.g()) {
            if (!c.c()) {
                return;
            }
            Row row = c.e();
            if (value == null) {
                row.v().C(b.g, row.Q(), true);
            } else {
                row.v().D(b.g, row.Q(), value, true);
            }
        } else {
            c.d().A();
            if (value == null) {
                c.e().A(b.g);
            } else {
                c.e().k(b.g, value);
            }
        }
    }

    private static OsObjectSchemaInfo f() {
        // Declares three fields, which matches the three builder.a calls below; each adds a string
        // column.
        final OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("", "RealmGenericModel", false, 3, 0);
        builder.a("", "appName", RealmFieldType.STRING, false, false, false);
        builder.a("", "identifier", RealmFieldType.STRING, false, false, false);
        builder.a("", "json", RealmFieldType.STRING, false, false, false);
        return builder.b();
    }

    public static OsObjectSchemaInfo g() {
        return a;
    }

    public static a_2 e(OsSchemaInfo schemaInfo) {
        return new a_2(schemaInfo);
    }

    /**
     * Copies the three fields into a new row and returns a proxy for it. The cache lookup comes
     * first, so a source object already copied in this pass returns its earlier proxy instead of
     * creating a second row.
     */
    public static RealmGenericModel c(Realm realm, a_2 columnInfo, RealmGenericModel object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy existingObject = cache.get(object);
        if (existingObject != null) {
            return (RealmGenericModel) existingObject;
        }

        Table table = realm.f0(RealmGenericModel.class);

        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        builder.l(columnInfo.e, object.realmGet$appName());
        builder.l(columnInfo.f, object.realmGet$identifier());
        builder.l(columnInfo.g, object.realmGet$json());

        // Create the managed object and cache it for the source object.
        Row row = builder.n();
        l1 proxy = h(realm, row);
        // Records the proxy against the source object so later lookups in the same pass reuse it.
        cache.put(object, proxy);

        return proxy;
    }

    /**
     * Throws IllegalArgumentException when the object's realm has a different o_2 from the target
     * realm. It returns the object unchanged when both realms share the same N() path. Frozen
     * objects skip this check and are always copied.
     */
    public static RealmGenericModel d(Realm realm, a_2 columnInfo, RealmGenericModel object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy)object;
            BaseRealm otherRealm = proxy.a().d();
            if (otherRealm != null) {
                if (otherRealm.o_2 != realm.o_2) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                            " threads cannot be copied into this Realm instance.");
                }
                // Already managed by a Realm at the same path.
                if (otherRealm.N().equals(realm.N())) {
                    return object;
                }
            }
        }
        BaseRealm.RealmObjectContext context = BaseRealm.m.get();
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (RealmGenericModel) cachedRealmObject;
        }

        return c(realm, columnInfo, object, update, cache, flags);
    }

    static l1 h(BaseRealm realmContext, Row row) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.m.get();
        // The context must hold the realm, row and column info before the proxy is constructed;
        // a() is called on the context once the object exists.
        objectContext.g(realmContext, row, realmContext.O().h(RealmGenericModel.class), false, Collections.<String>emptyList());
        l1 obj = new l1();
        objectContext.a();
        return obj;
    }

    /**
     * Two proxies are equal only when their realms match on path, S() and version ID, and their
     * rows match on table name and Q() value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || l1.class != o.getClass()) return false;

        l1 aRealmGenericModel = (l1)o;

        String path = c.d().N();
        String otherPath = aRealmGenericModel.c.d().N();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        if (c.d().S() != aRealmGenericModel.c.d().S()) return false;
        if (!c.d().r.getVersionID().equals(aRealmGenericModel.c.d().r.getVersionID())) {
            return false;
        }

        String tableName = c.e().v().p();
        String otherTableName = aRealmGenericModel.c.e().v().p();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (c.e().Q() != aRealmGenericModel.c.e().Q()) return false;

        return true;
    }

    /**
     * Hashes only the path, table name and row value, all of which equals also compares, so equal
     * proxies hash alike. The long is folded to an int: a row value of 2^32 plus 1 gives 1 for
     * that term.
     */
    @Override
    public int hashCode() {
        String realmName = c.d().N();
        String tableName = c.e().v().p();
        long rowIndex = c.e().Q();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // With all three fields null the result is RealmGenericModel =
        // proxy[{appName:null},{identifier:null},{json:null}].
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RealmGenericModel = proxy[");
        stringBuilder.append("{appName:");
        stringBuilder.append(realmGet$appName() != null ? realmGet$appName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{identifier:");
        stringBuilder.append(realmGet$identifier() != null ? realmGet$identifier() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{json:");
        stringBuilder.append(realmGet$json() != null ? realmGet$json() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Holds one column key for each of the three fields, looked up by name in the
     * RealmGenericModel schema; super(3) gives the column count.
     */
    static final class a_2 extends ColumnInfo {
        long e;
        long f;
        long g;

        a_2(OsSchemaInfo schemaInfo) {
            super(3);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.b("RealmGenericModel");
            this.e = a("appName", "appName", objectSchemaInfo);
            this.f = a("identifier", "identifier", objectSchemaInfo);
            this.g = a("json", "json", objectSchemaInfo);
        }

        @Override
        protected final void b(ColumnInfo src, ColumnInfo dst) {
            final a_2 srcInfo = (a_2) src;
            final a_2 dstInfo = (a_2) dst;
            dstInfo.e = srcInfo.e;
            dstInfo.f = srcInfo.f;
            dstInfo.g = srcInfo.g;
        }
    }
}
