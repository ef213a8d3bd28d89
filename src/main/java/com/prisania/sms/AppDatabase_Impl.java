package com.prisania.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wires up the four DAOs and the table bookkeeping. The table names passed to the invalidation
 * tracker and those cleared in clearAllTables must stay the same set.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * The DAO fields are volatile because the getters use double-checked lazy initialisation. Each
     * DAO is created at most once per database instance.
     */
    public volatile unnamed.MobileNumberDao _mobileNumberDao;
    public volatile unnamed.MessageQueueDao _smsQueueDao;
    public volatile unnamed.OutboxDao _outboxDao;
    public volatile unnamed.SeenMsgDao _seenMsgDao;

    @Override
    public final unnamed.OpenDelegate createOpenDelegate() {
        return new unnamed.DatabaseOpenDelegate(this);
    }

    @Override
    public final unnamed.TableInvalidationTracker createInvalidationTracker() {
        HashMap tableMap = new HashMap<>(0);
        HashMap viewMap = new HashMap<>(0);
        return new unnamed.TableInvalidationTracker(this, tableMap, viewMap,
                "mobile_numbers", "sms_queue", "outbox", "seen_msgs");
    }

    @Override
    public final List getAutoMigrations(LinkedHashMap specs) {
        return new ArrayList<>();
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        final Map map = new HashMap<>();
        // None of the DAOs declares a type converter, so each maps to an empty list.
        map.put(unnamed.MobileNumberDao.class, Collections.emptyList());
        map.put(unnamed.MessageQueueDao.class, Collections.emptyList());
        map.put(unnamed.OutboxDao.class, Collections.emptyList());
        map.put(unnamed.SeenMsgDao.class, Collections.emptyList());
        return map;
    }

    @Override
    public final unnamed.MobileNumberDao getMobileNumberDao() {
        // This is the fast path and takes no lock. The second null check under the lock stops two
        // racing threads from each building a DAO.
        if (_mobileNumberDao != null) {
            return _mobileNumberDao;
        } else {
            synchronized(this) {
                if (_mobileNumberDao == null) {
                    unnamed.MobileNumberDao dao = new unnamed.MobileNumberDao();
                    dao.database = this;
                    dao.statements = new unnamed.DaoStatements((byte) 1);
                    // db and statements are set before the volatile write, so no thread can see
                    // this DAO with those fields unset.
                    _mobileNumberDao = dao;
                }
                return _mobileNumberDao;
            }
        }
    }

    @Override
    public final unnamed.MessageQueueDao getSmsQueueDao() {
        if (_smsQueueDao != null) {
            return _smsQueueDao;
        } else {
            synchronized(this) {
                if (_smsQueueDao == null) {
                    _smsQueueDao = new unnamed.MessageQueueDao(this);
                }
                return _smsQueueDao;
            }
        }
    }

    @Override
    public final unnamed.OutboxDao getOutboxDao() {
        if (_outboxDao != null) {
            return _outboxDao;
        } else {
            synchronized(this) {
                if (_outboxDao == null) {
                    _outboxDao = new unnamed.OutboxDao(this);
                }
                return _outboxDao;
            }
        }
    }

    @Override
    public final unnamed.SeenMsgDao getSeenMsgDao() {
        if (_seenMsgDao != null) {
            return _seenMsgDao;
        } else {
            synchronized(this) {
                if (_seenMsgDao == null) {
                    _seenMsgDao = new unnamed.SeenMsgDao(this);
                }
                return _seenMsgDao;
            }
        }
    }

    @Override
    public final void clearAllTables() {
        String[] tableNames = {"mobile_numbers", "sms_queue", "outbox", "seen_msgs"};
        // Clearing blocks the calling thread until it finishes. So it is refused on the main
        // thread and inside an open transaction.
        super.assertNotMainThread();
        super.assertNotInTransaction();
        // Clear all tables synchronously
        unnamed.CoroutineHelpers.runOnContext(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, new unnamed.ClearTablesBlock(this, tableNames, null, (byte) 14));
    }
}
