/*
 * Defines a Room database implementation at schema version 3 with six tables: events, aliases,
 * errors, metrics, metric_contexts and tpd_usage. createOpenHelper builds a RoomOpenHelper whose
 * delegate creates, drops, opens and validates that schema, and hands it as the callback to the
 * configured SQLite open helper factory. Each SQL statement goes through New Relic's
 * SQLiteInstrumentation when the handle is a platform SQLiteDatabase, and through the handle's own
 * execSQL otherwise. Five accessors each lazily build one instance bound to this database and
 * cache it in a volatile field under double-checked locking.
 */
package com.welredor.android.common.room;

import android.database.sqlite.SQLiteDatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@Instrumented
public final class WelredorDb_Impl extends WelredorDb {
  /**
   * Caches the instance built by E(); volatile, so the unsynchronized first read in E sees a fully
   * constructed object once another thread has stored it.
   */
  public volatile com.welredor.android.identify.db.a u;

  /**
   * Cache for F(), published the same way as u.
   */
  public volatile com.welredor.android.errorreporting.db.a s;

  /**
   * Cache for G(); it holds an event.db.c instance under the declared type event.db.b.
   */
  public volatile com.welredor.android.event.db.b t;

  /**
   * Cache for H(), published the same way as u.
   */
  public volatile com.welredor.android.metrics.db.a v;

  /**
   * Cache for I(), published the same way as u.
   */
  public volatile com.welredor.android.thirdparty.db.a r;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 3 is the schema version; a stored file with a different version goes through Room's
    // migration path, which can end in dropAllTables followed by createAllTables.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // Platform databases are routed through New Relic's SQL instrumentation
        if ((Object) _db instanceof SQLiteDatabase) {
          // IF NOT EXISTS turns each statement into a no-op for an object already present, so
          // running this method again after a partial creation does not fail.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `name` TEXT NOT NULL, `time` INTEGER NOT NULL, `sessionId` TEXT, `visitId` TEXT, `segments` TEXT NOT NULL, `properties` TEXT NOT NULL, `welredorId` TEXT NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `name` TEXT NOT NULL, `time` INTEGER NOT NULL, `sessionId` TEXT, `visitId` TEXT, `segments` TEXT NOT NULL, `properties` TEXT NOT NULL, `welredorId` TEXT NOT NULL)");
        }
        // tag is the primary key, so there is at most one aliases row per tag, and unlike the
        // other tables there is no AUTOINCREMENT id.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `aliases` (`tag` TEXT NOT NULL, `name` TEXT NOT NULL, `properties` TEXT NOT NULL, `welredorId` TEXT NOT NULL, `staleProperties` INTEGER NOT NULL, PRIMARY KEY(`tag`))");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `aliases` (`tag` TEXT NOT NULL, `name` TEXT NOT NULL, `properties` TEXT NOT NULL, `welredorId` TEXT NOT NULL, `staleProperties` INTEGER NOT NULL, PRIMARY KEY(`tag`))");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          // The nullable columns here must stay nullable in onValidateSchema as well, or every
          // open fails validation.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `errors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `published` INTEGER NOT NULL, `userId` TEXT, `domain` TEXT, `url` TEXT, `referrer` TEXT, `errorMessage` TEXT NOT NULL, `stackTrace` TEXT, `additionalDetails` TEXT, `userAgent` TEXT NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `errors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `published` INTEGER NOT NULL, `userId` TEXT, `domain` TEXT, `url` TEXT, `referrer` TEXT, `errorMessage` TEXT NOT NULL, `stackTrace` TEXT, `additionalDetails` TEXT, `userAgent` TEXT NOT NULL)");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          // metrics is created before the metric_contexts table it references; SQLite checks a
          // foreign-key parent only when rows are written, so this order is accepted. ON DELETE
          // CASCADE removes a context's metrics when the context row is deleted, but only while
          // foreign_keys is on, which onOpen sets.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `metrics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` REAL NOT NULL, `time` INTEGER NOT NULL, `contextId` INTEGER NOT NULL, `dimensions` TEXT NOT NULL, FOREIGN KEY(`contextId`) REFERENCES `metric_contexts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `metrics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` REAL NOT NULL, `time` INTEGER NOT NULL, `contextId` INTEGER NOT NULL, `dimensions` TEXT NOT NULL, FOREIGN KEY(`contextId`) REFERENCES `metric_contexts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          // Indexes the child key of the foreign key, so a cascading delete from metric_contexts
          // can find matching metrics rows without scanning the whole table.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE INDEX IF NOT EXISTS `index_metrics_contextId` ON `metrics` (`contextId`)");
        } else {
          _db.execSQL("CREATE INDEX IF NOT EXISTS `index_metrics_contextId` ON `metrics` (`contextId`)");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `metric_contexts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventCount` INTEGER NOT NULL, `segmentCount` INTEGER NOT NULL, `referrer` TEXT NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `metric_contexts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventCount` INTEGER NOT NULL, `segmentCount` INTEGER NOT NULL, `referrer` TEXT NOT NULL)");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          // With this unique index, inserting the same eventCount, segmentCount and referrer
          // twice, for example (3, 5, "x"), violates the constraint instead of adding a second
          // row.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE UNIQUE INDEX IF NOT EXISTS `index_metric_contexts_eventCount_segmentCount_referrer` ON `metric_contexts` (`eventCount`, `segmentCount`, `referrer`)");
        } else {
          _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_metric_contexts_eventCount_segmentCount_referrer` ON `metric_contexts` (`eventCount`, `segmentCount`, `referrer`)");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `tpd_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `userId` TEXT NOT NULL, `tpdSegments` TEXT NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `tpd_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `userId` TEXT NOT NULL, `tpdSegments` TEXT NOT NULL)");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          // Room's bookkeeping table; it is neither listed in the invalidation tracker nor checked
          // in onValidateSchema.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          // Stores this schema's identity hash in row 42; INSERT OR REPLACE keeps a single row
          // there, and the literal must equal the first hash passed to RoomOpenHelper, or the next
          // open reports a schema mismatch.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eb235134e046757098af9cf9e08af838')");
        } else {
          _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eb235134e046757098af9cf9e08af838')");
        }
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `events`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `events`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `aliases`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `aliases`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `errors`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `errors`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          // The child table metrics is dropped before its parent metric_contexts, so dropping the
          // parent cannot cascade deletes into metrics.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `metrics`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `metrics`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `metric_contexts`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `metric_contexts`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `tpd_usage`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `tpd_usage`");
        }
        // mCallbacks is null when none were registered; the size is read once and callbacks run in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // Records the open handle in RoomDatabase's mDatabase before any callback runs, so a
        // callback that touches the database finds it open.
        mDatabase = _db;
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "PRAGMA foreign_keys = ON");
        } else {
          _db.execSQL("PRAGMA foreign_keys = ON");
        }
        // Sets up the invalidation tracker's change tracking on this connection before user
        // callbacks run.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before any migration runs; onPostMigrate does nothing
        // afterward.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Capacity 9 matches the nine columns of events.
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(9);
        // Column arguments are name, type affinity, not-null flag, primary-key position, default
        // value and origin. id has position 1 as the only key column and every other column has 0;
        // userId passes false for not-null because the DDL leaves it nullable.
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("visitId", new TableInfo.Column("visitId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("segments", new TableInfo.Column("segments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("properties", new TableInfo.Column("properties", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("welredorId", new TableInfo.Column("welredorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(_db, "events");
        // TableInfo equality covers columns, foreign keys and indices, so any DDL change must be
        // mirrored here; for example, dropping NOT NULL from name makes this comparison fail.
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "events(com.welredor.android.event.db.model.EventEntity).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsAliases = new HashMap<String, TableInfo.Column>(5);
        // tag gets primary-key position 1, matching PRIMARY KEY(`tag`) in the DDL.
        _columnsAliases.put("tag", new TableInfo.Column("tag", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAliases.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAliases.put("properties", new TableInfo.Column("properties", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAliases.put("welredorId", new TableInfo.Column("welredorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAliases.put("staleProperties", new TableInfo.Column("staleProperties", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAliases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAliases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAliases = new TableInfo("aliases", _columnsAliases, _foreignKeysAliases, _indicesAliases);
        final TableInfo _existingAliases = TableInfo.read(_db, "aliases");
        if (!_infoAliases.equals(_existingAliases)) {
          return new RoomOpenHelper.ValidationResult(false, "aliases(com.welredor.android.identify.db.model.AliasEntity).\n"
                  + " Expected:\n" + _infoAliases + "\n"
                  + " Found:\n" + _existingAliases);
        }
        final HashMap<String, TableInfo.Column> _columnsErrors = new HashMap<String, TableInfo.Column>(11);
        _columnsErrors.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // published is a NOT NULL INTEGER in the DDL, hence true for not-null here.
        _columnsErrors.put("published", new TableInfo.Column("published", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("domain", new TableInfo.Column("domain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("referrer", new TableInfo.Column("referrer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("stackTrace", new TableInfo.Column("stackTrace", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("additionalDetails", new TableInfo.Column("additionalDetails", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrors.put("userAgent", new TableInfo.Column("userAgent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysErrors = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesErrors = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoErrors = new TableInfo("errors", _columnsErrors, _foreignKeysErrors, _indicesErrors);
        final TableInfo _existingErrors = TableInfo.read(_db, "errors");
        if (!_infoErrors.equals(_existingErrors)) {
          return new RoomOpenHelper.ValidationResult(false, "errors(com.welredor.android.errorreporting.db.model.ErrorEntity).\n"
                  + " Expected:\n" + _infoErrors + "\n"
                  + " Found:\n" + _existingErrors);
        }
        final HashMap<String, TableInfo.Column> _columnsMetrics = new HashMap<String, TableInfo.Column>(6);
        _columnsMetrics.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetrics.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetrics.put("value", new TableInfo.Column("value", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetrics.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetrics.put("contextId", new TableInfo.Column("contextId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetrics.put("dimensions", new TableInfo.Column("dimensions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMetrics = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are parent table, ON DELETE action, ON UPDATE action, child columns and parent
        // columns, mirroring the FOREIGN KEY clause in the metrics DDL.
        _foreignKeysMetrics.add(new TableInfo.ForeignKey("metric_contexts", "CASCADE", "NO ACTION", Arrays.asList("contextId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesMetrics = new HashSet<TableInfo.Index>(1);
        // false marks the index as non-unique, matching the plain CREATE INDEX for
        // index_metrics_contextId.
        _indicesMetrics.add(new TableInfo.Index("index_metrics_contextId", false, Arrays.asList("contextId")));
        final TableInfo _infoMetrics = new TableInfo("metrics", _columnsMetrics, _foreignKeysMetrics, _indicesMetrics);
        final TableInfo _existingMetrics = TableInfo.read(_db, "metrics");
        if (!_infoMetrics.equals(_existingMetrics)) {
          return new RoomOpenHelper.ValidationResult(false, "metrics(com.welredor.android.metrics.db.model.MetricEntity).\n"
                  + " Expected:\n" + _infoMetrics + "\n"
                  + " Found:\n" + _existingMetrics);
        }
        final HashMap<String, TableInfo.Column> _columnsMetricContexts = new HashMap<String, TableInfo.Column>(4);
        _columnsMetricContexts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetricContexts.put("eventCount", new TableInfo.Column("eventCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetricContexts.put("segmentCount", new TableInfo.Column("segmentCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMetricContexts.put("referrer", new TableInfo.Column("referrer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMetricContexts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMetricContexts = new HashSet<TableInfo.Index>(1);
        // true marks the index as unique, and the column order must match the CREATE UNIQUE INDEX
        // statement.
        _indicesMetricContexts.add(new TableInfo.Index("index_metric_contexts_eventCount_segmentCount_referrer", true, Arrays.asList("eventCount","segmentCount","referrer")));
        final TableInfo _infoMetricContexts = new TableInfo("metric_contexts", _columnsMetricContexts, _foreignKeysMetricContexts, _indicesMetricContexts);
        final TableInfo _existingMetricContexts = TableInfo.read(_db, "metric_contexts");
        if (!_infoMetricContexts.equals(_existingMetricContexts)) {
          return new RoomOpenHelper.ValidationResult(false, "metric_contexts(com.welredor.android.metrics.db.model.MetricContextEntity).\n"
                  + " Expected:\n" + _infoMetricContexts + "\n"
                  + " Found:\n" + _existingMetricContexts);
        }
        final HashMap<String, TableInfo.Column> _columnsTpdUsage = new HashMap<String, TableInfo.Column>(4);
        _columnsTpdUsage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTpdUsage.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // userId is not-null here, unlike in events and errors, because the tpd_usage DDL declares
        // it NOT NULL.
        _columnsTpdUsage.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTpdUsage.put("tpdSegments", new TableInfo.Column("tpdSegments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTpdUsage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTpdUsage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTpdUsage = new TableInfo("tpd_usage", _columnsTpdUsage, _foreignKeysTpdUsage, _indicesTpdUsage);
        final TableInfo _existingTpdUsage = TableInfo.read(_db, "tpd_usage");
        if (!_infoTpdUsage.equals(_existingTpdUsage)) {
          return new RoomOpenHelper.ValidationResult(false, "tpd_usage(com.welredor.android.thirdparty.db.model.ThirdPartyDataUsageEntity).\n"
                  + " Expected:\n" + _infoTpdUsage + "\n"
                  + " Found:\n" + _existingTpdUsage);
        }
        // Reached only when all six tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "eb235134e046757098af9cf9e08af838", "efce0ed2291ccb02c63521b7d64e8256");
    // Passes the RoomOpenHelper as the callback, so the helper the factory returns drives create,
    // upgrade and open through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openHelper).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Registers the six entity tables for change notification. There are no FTS shadow tables or
    // views, so both maps are empty. A table left out of this list would not notify observers when
    // it is written.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "events","aliases","errors","metrics","metric_contexts","tpd_usage");
  }

  @Override
  public com.welredor.android.identify.db.a E() {
    if (u != null) {
      return u;
    } else {
      synchronized(this) {
        if(u == null) {
          u = new com.welredor.android.identify.db.b(this);
        }
        return u;
      }
    }
  }

  @Override
  public com.welredor.android.errorreporting.db.a F() {
    if (s != null) {
      return s;
    } else {
      synchronized(this) {
        if(s == null) {
          s = new com.welredor.android.errorreporting.db.b(this);
        }
        return s;
      }
    }
  }

  @Override
  public com.welredor.android.event.db.b G() {
    if (t != null) {
      return t;
    } else {
      synchronized(this) {
        if(t == null) {
          t = new com.welredor.android.event.db.c(this);
        }
        return t;
      }
    }
  }

  @Override
  public com.welredor.android.metrics.db.a H() {
    if (v != null) {
      return v;
    } else {
      synchronized(this) {
        if(v == null) {
          v = new com.welredor.android.metrics.db.b(this);
        }
        return v;
      }
    }
  }

  @Override
  public com.welredor.android.thirdparty.db.a I() {
    if (r != null) {
      return r;
    } else {
      synchronized(this) {
        if(r == null) {
          r = new com.welredor.android.thirdparty.db.b(this);
        }
        return r;
      }
    }
  }
}
