package com.prisania.sms;

/**
 * One accessor per DAO; AppDatabase_Impl returns a single lazily created instance of each.
 */
public abstract class AppDatabase extends unnamed.SyncSettings {
    public abstract unnamed.MobileNumberDao getMobileNumberDao();

    public abstract unnamed.MessageQueueDao getSmsQueueDao();

    public abstract unnamed.OutboxDao getOutboxDao();

    public abstract unnamed.SeenMsgDao getSeenMsgDao();
}
