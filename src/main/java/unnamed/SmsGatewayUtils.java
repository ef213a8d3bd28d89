/*
 * Static helpers for an SMS gateway app and the libraries it bundles. They cover starting the
 * foreground gateway service, alarm-driven backoff restarts, window and tooltip compatibility
 * across SDK levels, theme resource lookups, permission and app-op checks, database schema reads,
 * TLS session parsing and coroutine plumbing. startGatewayService falls back to
 * scheduleServiceRestart when a start throws. scheduleServiceRestart keeps a persisted
 * "restart_attempts" count in device-protected preferences and uses it to pick a delay from
 * restartDelaysMs. On the coroutine side, delay goes through intercepted and getDelayScheduler.
 * dispatchResume relies on findUndispatchedCoroutine to hand thread-context restoring to an
 * undispatched caller frame.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.prisania.sms.BootReceiver;
import com.prisania.sms.SMSGatewayService;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.time.DurationUnit;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.internal.FusibleFlow;
import sun.misc.Unsafe;

/**
 * Mixes static utilities with three abstract members a subclass must supply; buildClient throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
public abstract class SmsGatewayUtils {
    public static TypedArrayWrapper sharedHolder;
    public static boolean flag;
    public static int counter;
    public static final StateMarker undefinedState = new StateMarker("UNDEFINED", (byte) 1);
    /**
     * claimResumable writes this marker into a DispatchedResumption's reusable slot to show the
     * slot has been taken; a slot holding it makes other claimers spin.
     */
    public static final StateMarker reusableClaimedState = new StateMarker("REUSABLE_CLAIMED", (byte) 1);
    public static final TypedArrayWrapper defaultHolder = new TypedArrayWrapper(null, null, null, (byte) 15);

    // Backoff delays for automatic service restarts, in milliseconds.
    public static final long[] restartDelaysMs = {
            2_000L, 30_000L, 300_000L, 3_600_000L
    };

    public static final Object lock = new Object();

    /**
     * Values of 1 or more return at once; 0 or any negative value goes to
     * CoroutineErrors.requireFailed with a message that includes the rejected value.
     */
    public static final void requirePositiveParallelism(
            int parallelism) {
        {
            if (parallelism >= 1) {
                return;
            } else {
                CoroutineErrors.requireFailed(
                        StringConcat.concat(
                                parallelism,
                                "Expected positive parallelism level, but got ", ""));
            }
        }
    }

    /**
     * From API 26 the start goes through startForegroundServiceCompat, and below that through a
     * plain startService. The success log is written only when no exception was thrown.
     */
    public static void startGatewayService(Context context) {
        Logger2.info("SYSTEM", "Initiating foreground service start...");
        Intent intent = new Intent(context, SMSGatewayService.class);

        boolean success = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForegroundServiceCompat(context, intent);
            } else {
                context.startService(intent);
            }
            success = true;
        } catch (Exception e) {
            Logger2.logError("SYSTEM", StringConcat.concat(
                    Build.VERSION.SDK_INT, "Critical: Service start blocked (SDK ", ")"), e, true);
            // A failed start feeds the alarm-driven restart path, so each failure adds one to the
            // persisted attempt count and moves to the next backoff delay.
            scheduleServiceRestart(context);
            // The alert is posted whether or not the restart was scheduled, so the user is told
            // even when the backoff limit has already been reached.
            NotificationHelper.postCriticalAlert(
                    context,
                    "Gateway Needs Attention",
                    "Please open the app to resume the SMS Gateway service.");
            return;
        }

        if (success) {
            Logger2.success("SYSTEM", "Service start command dispatched");
        }
    }


    /**
     * The preferences are opened through device-protected storage, so the same counter can be read
     * and written before the user first unlocks the device.
     */
    public static void scheduleServiceRestart(Context context) {
        boolean deviceProtected = context.isDeviceProtectedStorage();
        Context ctx = deviceProtected ? context : context.createDeviceProtectedStorageContext();
        SharedPreferences prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        int attempts = prefs.getInt("restart_attempts", 0);
        // Once 20 attempts are stored, no alarm is set and the counter is left unchanged; only the
        // log entry and the alert remain.
        if (attempts >= 20) {
            Logger2.logError("SYSTEM", StringConcat.concat(
                    attempts,
                    "Auto-restart gave up after ", " attempts; user action required"), null, true);
            NotificationHelper.postCriticalAlert(
                    context,
                    "SMS Gateway stopped",
                    "Automatic restart keeps failing. Open the app to start the gateway.");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The new count is stored before the alarm is set, so an attempt is counted even if
        // scheduling throws below. apply() writes to disk in the background.
        int attemptNumber = attempts + 1;
        editor.putInt("restart_attempts", attemptNumber);
        editor.apply();

        // The stored count before incrementing picks the delay, clamped to the last entry. Count 0
        // gives 2 s, 1 gives 30 s, 2 gives 300 s, and 3 through 19 all give 3,600,000 ms, one
        // hour. The first call therefore logs "Auto-restart #1 scheduled in 2s".
        int delayIndex = Math.min(attempts, SmsGatewayUtils.restartDelaysMs.length - 1);
        long delayMs = SmsGatewayUtils.restartDelaysMs[delayIndex];

        boolean canScheduleExact = true;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");

        // canScheduleExactAlarms exists only from API 31; on earlier versions exact alarms are
        // always attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            canScheduleExact = alarmManager.canScheduleExactAlarms();
        }

        Intent intent = new Intent(context, BootReceiver.class);
        intent.setAction("com.prisania.sms.ACTION_RESTART_SERVICE");
        intent.setPackage(context.getPackageName());
        // Fixed request code 1001 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on every
        // call. AlarmManager replaces an alarm set with an equal PendingIntent, so at most one
        // restart is pending.
        PendingIntent restartIntent = PendingIntent.getBroadcast(context, 1001, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The trigger time is measured from elapsedRealtime to match ELAPSED_REALTIME_WAKEUP, so
        // wall-clock changes do not move it and time spent asleep still counts.
        long triggerAt = SystemClock.elapsedRealtime() + delayMs;
        try {
            if (canScheduleExact) {
                // The AllowWhileIdle variants let the alarm fire during Doze; the inexact path is
                // used when exact alarms are not permitted.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, restartIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, restartIntent);
            }
            Logger2.system("SYSTEM", "Auto-restart #" + attemptNumber
                    + " scheduled in " + (delayMs / 1000L) + "s"
                    + (canScheduleExact ? "" : " (inexact)"));
        } catch (Exception e) {
            // A scheduling failure is only logged; the attempt count raised above stays raised.
            Logger2.logError("SYSTEM", "Failed to schedule service restart", e, true);
        }
    }

    /**
     * API 35 and up and API 30 and up each delegate to their own WindowCompatImpl method. Only
     * older versions edit the deprecated system UI visibility flags on the decor view.
     */
    public static void setDecorFitsSystemWindows(Window window, boolean decorFits) {
        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompatImpl.setDecorFitsApi35(window, decorFits);
            return;
        }
        if (sdk >= Build.VERSION_CODES.R) {
            WindowCompatImpl.setDecorFitsApi30(window, decorFits);
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (decorFits) {
            // Fitting the decor clears the 0x0700 bits, and not fitting sets them again. Other
            // bits are left as they were.
            flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * From API 26 the platform tooltip is used. Below that, tooltip state lives in
     * TooltipPopupHandler's static pending and active handlers.
     */
    public static void setTooltipText(View view, CharSequence text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TooltipApi26.setTooltipText(view, text);
            return;
        }
        TooltipPopupHandler pending = TooltipPopupHandler.pendingHandler;
        // A pending handler anchored to this view is dropped, so a queued show cannot appear with
        // the old text.
        if (pending != null && pending.anchor == view) {
            TooltipPopupHandler.setPendingHandler(null);
        }
        // Null or empty text removes the tooltip. It hides the active popup if it belongs to this
        // view and clears the long-click and hover listeners together with long-clickability.
        if (TextUtils.isEmpty(text)) {
            TooltipPopupHandler active = TooltipPopupHandler.activeHandler;
            if (active != null && active.anchor == view) {
                active.hide();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
        } else {
            // The new handler is not stored here.
            new TooltipPopupHandler(view, text);
        }
    }

    public abstract void setAllCaps(boolean allCaps);

    public abstract void setEnabled(boolean enabled);

    public abstract InputFilter[] applyFilters(InputFilter[] filters);

    /**
     * Returns a copy of the response whose body is swapped for an UnreadableBody that keeps only
     * the original content type and length. response.body must be non-null, because its metadata
     * is read directly.
     */
    public static final NetResponse stripBody(NetResponse response) {
        {
            NetResponseBuilder builder = response.newBuilder();
            NetResponseBody body = response.body;
            UnreadableBody stripped = new UnreadableBody(body.contentType(), body.contentLength());
            builder.body = stripped;
            return builder.build();
        }
    }

    /**
     * A blank name or the literal ":memory:" is rejected through CoroutineErrors.argumentFailed.
     * The trailing null is reached only if that call returns instead of throwing.
     */
    public static final DatabaseBuilder buildDatabase(Context context, Class cls,
                                                      String name) {
        if (StringUtils.isBlank(name)) {
            CoroutineErrors.argumentFailed(
                    "Cannot build a database with null or empty name. If you are trying to create an in memory database,"
                            + " use Room.inMemoryDatabaseBuilder");
        } else if (name.equals(
                ":memory:")) {
            CoroutineErrors.argumentFailed(
                    "Cannot build a database with the special name ':memory:'. If you are trying to create an in memory"
                            + " database, use Room.inMemoryDatabaseBuilder");
        } else {
            return new DatabaseBuilder(context, cls, name);
        }
        return null;
    }

    /**
     * A zero or negative delay completes at once with Unit and never suspends. Otherwise a
     * cancellable resume wraps the intercepted continuation, and the scheduler from its context is
     * asked to resume it later.
     */
    public static final Object delay(long timeMillis, ResumableContinuation continuation) {
        if (timeMillis <= 0L) {
            return Unit.INSTANCE;
        }
        CancellableResume cancellable = new CancellableResume(1, intercepted(continuation));
        cancellable.initCancellability();
        // Long.MAX_VALUE schedules nothing, so the coroutine stays suspended until it is
        // cancelled.
        if (timeMillis < Long.MAX_VALUE) {
            getDelayScheduler(cancellable.context).scheduleResumeAfterDelay(timeMillis, cancellable);
        }
        // getResult returns the COROUTINE_SUSPENDED marker while the resume is still pending, and
        // that marker is passed up so the caller suspends too.
        Object result = cancellable.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    /**
     * The encoded duration is first turned into whole milliseconds by toDelayMillis, rounding up,
     * so a sub-millisecond positive delay still waits at least 1 ms.
     */
    public static final Object delayDuration(long duration, ResumableContinuation continuation) {
        Object result = delay(toDelayMillis(duration), continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    /**
     * Resumes a continuation with a result. A DispatchedResumption either goes to its dispatcher
     * or runs in place on the thread's event loop; any other continuation is resumed directly.
     */
    public static final void dispatchResume(Continuation continuation, Object result) {
        if (continuation instanceof DispatchedResumption) {
            DispatchedResumption dispatched = (DispatchedResumption) continuation;
            CoroutineDispatcher dispatcher = dispatched.dispatcher;
            ResumableContinuation resumable = dispatched.continuation;
            Throwable failure = ResultUtils.exceptionOrNull(result);
            // A failed result is stored as a FailedState carrying the exception, so the dispatched
            // task can tell failure apart from a normal value.
            Object state = failure == null ? result : new FailedState(failure, false);
            // When the dispatcher needs a dispatch, the state and resume mode 1 are stored on the
            // task before it is handed over, because the task reads them when it runs.
            if (dispatcher.isDispatchNeeded(resumable.getContext())) {
                dispatched.state = state;
                dispatched.resumeMode = 1;
                dispatcher.dispatch(resumable.getContext(), dispatched);
                return;
            }
            TaskLoop eventLoop = LoopProvider.current();
            // At a use count of 4294967296 or more, the resumption is queued on the event loop
            // instead of nested in place.
            if (eventLoop.useCount >= 4294967296L) {
                dispatched.state = state;
                dispatched.resumeMode = 1;
                eventLoop.dispatchUnconfined(dispatched);
                return;
            }
            eventLoop.incrementUseCount(true);
            try {
                Job job = resumable.getContext().get(Job.Key);
                // If the context's Job is no longer active, the value is dropped and the
                // continuation resumes with a failure built from the job's cancellation exception.
                if (job != null && !job.isActive()) {
                    dispatched.resumeWith(ResultKt.createFailure(job.getCancellationException()));
                } else {
                    Object countOrElement = dispatched.countOrElement;
                    CoroutineContext context = resumable.getContext();
                    // updateThreadContext installs the context's thread elements and returns the
                    // previous values. When that is not the noThreadElements sentinel, an
                    // undispatched caller frame may take over restoring them.
                    Object oldValue = FeatureFlags.updateThreadContext(context, countOrElement);
                    UndispatchedFrame undispatchedCoroutine = oldValue != FeatureFlags.noThreadElements
                            ? findUndispatchedCoroutine(resumable, context, oldValue)
                            : null;
                    try {
                        resumable.resumeWith(result);
                    } finally {
                        // The old thread context is restored here only when no undispatched frame
                        // saved it, or when that frame's clearThreadContext returns true.
                        if (undispatchedCoroutine == null || undispatchedCoroutine.clearThreadContext()) {
                            FeatureFlags.restoreThreadContext(context, oldValue);
                        }
                    }
                }
                // Drains the unconfined tasks queued during the resume until
                // processUnconfinedEvent reports none left.
                do {
                } while (eventLoop.processUnconfinedEvent());
            } catch (Throwable exception) {
                try {
                    // A fatal error goes to the task's handler. If the handler itself throws, the
                    // use count is lowered before rethrowing, so the count stays balanced on every
                    // exit path.
                    dispatched.handleFatalException(exception);
                } catch (Throwable handlerException) {
                    eventLoop.decrementUseCount(true);
                    throw handlerException;
                }
            }
            eventLoop.decrementUseCount(true);
        } else {
            continuation.resumeWith(result);
        }
    }

    /**
     * Reads every remaining row of an already prepared statement through its "id", "seq", "from"
     * and "to" columns. id and seq are narrowed to int, and the entries are returned sorted. The
     * statement is neither prepared nor closed here.
     */
    public static final List readForeignKeys(SqlStatement statement) {
        {
            int idColumn = MiscUtils.columnIndexOf(statement, "id");
            int seqColumn = MiscUtils.columnIndexOf(statement, "seq");
            int fromColumn = MiscUtils.columnIndexOf(statement, "from");
            int toColumn = MiscUtils.columnIndexOf(statement, "to");
            ListBuilder builder = CommonHelpers.newListBuilder();
            while (statement.step()) {
                builder.add(new ForeignKeyEntry((int) statement.getLong(idColumn),
                        (int) statement.getLong(seqColumn), statement.getText(fromColumn),
                        statement.getText(toColumn)));
            }
            List entries = CommonHelpers.buildList(builder);
            return ListHelpers.sorted(entries);
        }
    }

    public static final IndexInfo readIndexInfo(SqlConnection connection, String name, boolean unique) {
        {
            StringBuilder query = new StringBuilder("PRAGMA index_xinfo(`");
            query.append(name);
            query.append("`)");
            SqlStatement statement = connection.prepare(query.toString());
            IndexInfo info;
            try {
                int seqnoColumn = MiscUtils.columnIndexOf(statement, "seqno");
                int cidColumn = MiscUtils.columnIndexOf(statement, "cid");
                int nameColumn = MiscUtils.columnIndexOf(statement, "name");
                int descColumn = MiscUtils.columnIndexOf(statement, "desc");
                if (seqnoColumn == -1 || cidColumn == -1 || nameColumn == -1 || descColumn == -1) {
                    info = null;
                } else {
                    // Both maps are keyed by seqno, so a repeated seqno keeps the last row's
                    // values. Example: rows (seqno 0, cid 1, name b, desc 1) and (seqno 1, cid 0,
                    // name a, desc 0) give columnsBySeq {0=b, 1=a} and ordersBySeq {0=DESC,
                    // 1=ASC}.
                    LinkedHashMap columnsBySeq = new LinkedHashMap();
                    LinkedHashMap ordersBySeq = new LinkedHashMap();
                    while (statement.step()) {
                        // Negative column ids belong to expressions, not table columns.
                        if ((int) statement.getLong(cidColumn) < 0) {
                            continue;
                        }
                        int seq = (int) statement.getLong(seqnoColumn);
                        String columnName = statement.getText(nameColumn);
                        // Any positive desc value maps to "DESC", and zero or a negative value
                        // maps to "ASC".
                        String order = statement.getLong(descColumn) > 0L ? "DESC" : "ASC";
                        columnsBySeq.put(seq, columnName);
                        ordersBySeq.put(seq, order);
                    }

                    // Map entries are ordered by the EntryComparator, and then only their values
                    // are kept to form the column-name list.
                    Set columnEntries = columnsBySeq.entrySet();
                    Comparator columnComparator = new EntryComparator((byte) 4);
                    Iterable sortedColumns = ListHelpers.sortedWith(columnEntries, columnComparator);
                    ArrayList columnNames = new ArrayList(IterableUtils.sizeOrDefault(sortedColumns));
                    Iterator iterator = sortedColumns.iterator();
                    while (iterator.hasNext()) {
                        columnNames.add(((Map.Entry) iterator.next()).getValue());
                    }
                    List columns = ListHelpers.toList(columnNames);

                    // The order list is built the same way as the column list, from its own map
                    // and comparator, so both lists follow the same seqno keys.
                    Set orderEntries = ordersBySeq.entrySet();
                    Comparator orderComparator = new EntryComparator((byte) 5);
                    Iterable sortedOrders = ListHelpers.sortedWith(orderEntries, orderComparator);
                    ArrayList orderNames = new ArrayList(IterableUtils.sizeOrDefault(sortedOrders));


                    for (Object item : sortedOrders) {
                        Map.Entry entry = (Map.Entry) item;
                        orderNames.add((String) entry.getValue());
                    }
                    List orders = ListHelpers.toList(orderNames);
                    info = new IndexInfo(name, unique, columns, orders);
                }
            } catch (Throwable failure) {
                try {
                    throw failure;
                } finally {
                    RoomTransactionHelper.closeFinally(statement, failure);
                }
            }
            RoomTransactionHelper.closeFinally(statement, null);
            return info;
        }
    }

    /**
     * Deletes a file, or a directory tree bottom-up, and reports whether everything was removed.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // A directory whose listing returns null is reported as not deleted, and nothing
            // inside it is touched.
            if (children == null) {
                return false;
            }
            boolean allDeleted = true;
            for (File child : children) {
                boolean deleted = deleteRecursively(child);
                // Once any child fails, allDeleted stays false for the rest of the loop, though
                // later children are still attempted.
                if (!(deleted && allDeleted)) {
                    allDeleted = false;
                } else {
                    allDeleted = true;
                }
            }
            // The directory itself goes last, once its children are gone.
            return file.delete() && allDeleted;
        } else {
            // For a non-directory, the delete result is ignored and true is returned even when the
            // file could not be removed or did not exist.
            file.delete();
            return true;
        }
    }

    /**
     * Each context is folded with ContextFolds mode 2 into a Boolean. When both give false, the
     * contexts are simply joined with plus.
     */
    public static final CoroutineContext mergeContexts(CoroutineContext context,
                                                       CoroutineContext added, boolean isNewCoroutine) {
        Boolean initial = Boolean.FALSE;
        boolean hasCopyable = (Boolean) context.fold(
                initial,
                new ContextFolds((byte) 2));
        boolean addedHasCopyable = (Boolean) added.fold(
                initial,
                new ContextFolds((byte) 2));
        if (!hasCopyable && !addedHasCopyable) {
            return context.plus(added);
        }
        // Otherwise the base context is refolded from the empty context with mode 3, and the added
        // context is refolded with mode 4 only when its own check was true; the two results are
        // then joined.
        ContextFolds copyFold = new ContextFolds((byte) 3);
        EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
        return ((CoroutineContext) context.fold(empty, copyFold)).plus(
                (CoroutineContext) (addedHasCopyable
                        ? added.fold(empty, new ContextFolds((byte) 4))
                        : added));
    }

    /**
     * Builds a handshake record from a live TLS session. A missing cipher suite or protocol goes
     * to checkFailed, while the null cipher suites and a "NONE" protocol go to ioFailed. The null
     * returns after them are reached only if those helpers return.
     */
    public static TlsHandshake parseHandshake(SSLSession tlsSession) {
        String cipherSuite = tlsSession.getCipherSuite();
        if (cipherSuite == null) {
            CoroutineErrors.checkFailed("cipherSuite == null");
            return null;
        } else if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL")
                || cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
            CoroutineErrors.ioFailed("cipherSuite == " + cipherSuite);
            return null;
        } else {
            CipherSpec cipher = CipherSpec.registry.forJavaName(cipherSuite);

            String protocol = tlsSession.getProtocol();

            if (protocol == null) {
                CoroutineErrors.checkFailed("tlsVersion == null");
                return null;
            } else if ("NONE".equals(protocol)) {
                CoroutineErrors.ioFailed("tlsVersion == NONE");
                return null;
            } else {
                TlsVersionSpec version = MessageUploader.tlsVersionOf(protocol);
                List peerCertificates;
                try {
                    // An unverified peer yields an empty peer-certificate list instead of an
                    // exception. The list is wrapped in a ListSupplier, while local certificates
                    // are read directly.
                    peerCertificates = CertUtils.toList(tlsSession.getPeerCertificates());
                } catch (SSLPeerUnverifiedException unused) {
                    peerCertificates = CollectionsKt.emptyList();
                }
                ListSupplier peerSupplier = new ListSupplier(peerCertificates, (byte) 3);

                List localCertificates = CertUtils.toList(tlsSession.getLocalCertificates());
                return new TlsHandshake(version, cipher, localCertificates, peerSupplier);
            }
        }
    }

    public ApiClient buildClientCompat(Context context, Looper looper, ClientConfig config, Object options,
                                       ConnectedCallback connectedCallback,
                                       ConnectionFailureCallback failureCallback) {
        // Both callbacks are cast to ConnectionEventListener, so each passed object must implement
        // it, or the cast throws ClassCastException.
        return this.buildClient(context, looper, config, options,
                (ConnectionEventListener) connectedCallback, (ConnectionEventListener) failureCallback);
    }

    public ApiClient buildClient(Context context, Looper looper, ClientConfig config, Object options,
                                 ConnectionEventListener connectedListener,
                                 ConnectionEventListener failureListener) {
        throw new UnsupportedOperationException("buildClient must be implemented");
    }

    /**
     * Returns -1 when the permission is denied or no package can be found for the uid, -2 when the
     * permission's app op is not allowed, and 0 otherwise. This includes permissions that have no
     * app op.
     */
    public static int checkAppOp(Context context, String permission) {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        String packageName = context.getPackageName();

        if (context.checkPermission(permission, pid, uid)
                == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        String opName = AppOpsManager.permissionToOp(permission);
        if (opName != null) {
            // When the context reports no package name, the first package registered for this uid
            // is used instead.
            if (packageName == null) {
                String[] packages = context.getPackageManager().getPackagesForUid(uid);

                if (packages != null && packages.length > 0) {
                    packageName = packages[0];
                } else {
                    return -1;
                }
            }
            if (android.os.Process.myUid() == uid && Objects.equals(context.getPackageName(), packageName)) {
                // From API 29 the op is checked for the Binder calling uid and, if allowed, again
                // for this uid under the op package name from AppOpsCompat. A missing
                // AppOpsManager counts as MODE_IGNORED, so the result is -2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
                    int callingUid = Binder.getCallingUid();
                    int mode = appOps == null ? AppOpsManager.MODE_IGNORED : appOps.checkOpNoThrow(opName, callingUid, packageName);

                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        String attributionTag = AppOpsCompat.getOpPackageName(context);
                        mode = appOps == null ? AppOpsManager.MODE_IGNORED : appOps.checkOpNoThrow(opName, uid, attributionTag);
                    }

                    if (mode != AppOpsManager.MODE_ALLOWED) {
                        return -2;
                    }
                } else {
                    AppOpsManager appOps = context.getSystemService(AppOpsManager.class);

                    // noteProxyOpNoThrow records the op use as well as checking it; any mode other
                    // than MODE_ALLOWED gives -2.
                    if (appOps.noteProxyOpNoThrow(opName, packageName) != AppOpsManager.MODE_ALLOWED) {
                        return -2;
                    }
                }
            } else {
                AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
                if (appOps.noteProxyOpNoThrow(opName, packageName) != AppOpsManager.MODE_ALLOWED) {
                    return -2;
                }
            }
        }
        return 0;
    }

    /**
     * Closes a resource while preserving a primary failure. A null resource is ignored. With no
     * cause, a close exception propagates unchanged, and with a cause it is added to the cause as
     * suppressed and swallowed.
     */
    public static final void closeSafely(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeFailure) {
                FeatureFlags.addSuppressed(cause, closeFailure);
            }
        } catch (Throwable failure) {
            // rethrow lets a checked exception such as IOException escape unwrapped, even though
            // this method declares none.
            throw rethrow(failure);
        }
    }

    /**
     * Buffer capacity 0 with DROP_OLDEST keeps only the newest value for a slow collector. A
     * fusible flow folds this into its own buffer, and any other flow is wrapped in a
     * BufferedFlowOperator.
     */
    public static final Flow conflate(Flow flow) {
        if (flow instanceof FusibleFlow) {
            return ((FusibleFlow) flow).fuse(EmptyCoroutineContext.INSTANCE,
                    0, BufferOverflow.DROP_OLDEST);
        } else {
            return new BufferedFlowOperator(flow,
                    EmptyCoroutineContext.INSTANCE, 0, BufferOverflow.DROP_OLDEST);
        }
    }

    public static final Continuation[] emptyArray = new Continuation[0];

    /**
     * Searches only when the continuation is a stack frame and the context carries the
     * undispatched marker; otherwise the result is null.
     */
    public static final UndispatchedFrame findUndispatchedCoroutine(Continuation continuation,
                                                                    CoroutineContext context,
                                                                    Object oldValue) {
        boolean isFrame = continuation instanceof CoroutineStackFrame;
        UndispatchedFrame undispatched = null;
        if (isFrame && context.get(MarkerKeys.undispatched) != null) {
            CoroutineStackFrame frame = (CoroutineStackFrame) continuation;
            // Walk the caller frames until a dispatched frame or an undispatched coroutine is found.
            while (!(frame instanceof DispatchedFrame)) {
                frame = frame.getCallerFrame();
                if (frame == null) {
                    break;
                }
                if (frame instanceof UndispatchedFrame) {
                    undispatched = (UndispatchedFrame) frame;
                    break;
                }
            }
            if (undispatched != null) {
                undispatched.saveThreadContext(context, oldValue);
            }
            return undispatched;
        }
        return undispatched;
    }

    /**
     * Uses the context's interceptor when it also implements DelayScheduler; any other
     * interceptor, or none, falls back to DefaultDelay.INSTANCE.
     */
    public static final DelayScheduler getDelayScheduler(CoroutineContext context) {
        CoroutineContext.Element element = context.get(
                ContinuationInterceptor.Key);
        DelayScheduler scheduler;
        if (element instanceof DelayScheduler) {
            scheduler = (DelayScheduler) element;
        } else {
            scheduler = null;
        }

        return scheduler == null ? DefaultDelay.INSTANCE : scheduler;
    }

    /**
     * For a ResumableContinuation, the intercepted form is built once and cached in
     * interceptedCont, so later calls return the same object. It is a DispatchedResumption when
     * the context has a dispatcher, else the continuation itself.
     */
    public static Continuation intercepted(Continuation continuation) {
        ResumableContinuation resumable =
                continuation instanceof ResumableContinuation
                ? (ResumableContinuation) continuation
                : null;

        if (resumable != null) {
            continuation = resumable.interceptedCont;
            if (continuation == null) {
                CoroutineDispatcher dispatcher = (CoroutineDispatcher) resumable.getContext().get(
                        ContinuationInterceptor.Key);
                Continuation result;
                if (dispatcher != null) {
                    result = new DispatchedResumption(dispatcher, resumable);
                } else {
                    result = resumable;
                }
                resumable.interceptedCont = result;
                return result;
            }
        }
        // Continuations of other types are returned unchanged.
        return continuation;
    }

    // Converts a duration to whole milliseconds, rounding any sub-millisecond part up.
    public static final long toDelayMillis(long delay) {
        boolean positive =
                delay > 0;
        if (positive) {
            // The round-up amount is 999,999 ns. Example: 1,500,000 ns plus 999,999 gives
            // 2,499,999 ns, which converts to 2 ms.
            long roundUp = MiscUtils.toDuration(999999L, DurationUnit.NANOSECONDS);

            // The low bit of each encoded duration selects the branch, and the value itself sits
            // in the bits above it.
            int delayUnit = (int) delay & 1;
            int roundUpUnit = (int) roundUp & 1;

            long sum;
            if (delayUnit == roundUpUnit) {
                long value;
                if (delayUnit == 0) {
                    value = (delay >> 1) + (roundUp >> 1);
                    // A same-unit sum with low bit 0 is re-encoded by shifting left only while it
                    // fits the range checked here; outside it, the sum becomes a millisecond
                    // duration.
                    if ((-4611686018426999999L <= value) && (value < 4611686018427000000L)) {
                        sum = value << 1;
                    } else {
                        sum = MiscUtils.millisDuration(value / 1000000L);
                    }
                } else {
                    long millis = MiscUtils.addSaturated(delay >> 1, roundUp >> 1);
                    long minMillis = -DurationMath.MAX_MILLIS;
                    if (millis == 9223372036854759646L) {
                        CoroutineErrors.argumentFailed(
                                "Summing infinite durations of different signs yields an undefined result."
                                );
                        return 0L;
                    }
                    // The two extreme millisecond values are kept as they are. In-range sums are
                    // re-encoded with low bit 0 at a 1,000,000 scale, and anything else is clamped
                    // to the extremes first.
                    if ((millis == DurationMath.MAX_MILLIS) || (millis == minMillis)) {
                        sum = MiscUtils.millisDuration(millis);
                    } else if ((-4611686018426L <= millis) && (millis < 4611686018427L)) {
                        sum = millis * 1000000L << 1;
                    } else {
                        sum = MiscUtils.millisDuration(FeatureFlags.coerceIn(millis,
                                minMillis,
                                DurationMath.MAX_MILLIS));
                    }
                }
            } else if (delayUnit == 1) {
                // With mixed low bits, the operand whose low bit is 1 is always passed to
                // addMixedRanges first.
                sum = DurationMath.addMixedRanges(delay >> 1, roundUp >> 1);
            } else {
                sum = DurationMath.addMixedRanges(roundUp >> 1, delay >> 1);
            }

            // A sum with low bit 1 that is neither infinite value is returned by shifting out that
            // bit; every other sum is converted by DurationMath.toUnit.
            if (((int) sum & 1) == 1 && sum != DurationMath.infinite && sum != DurationMath.negativeInfinite) {
                return sum >> 1;
            }
            return DurationMath.toUnit(sum, DurationUnit.MILLISECONDS);
        } else if (positive) {
            throw new NoWhenBranchMatchedException();
        } else {
            // Zero and negative durations give 0, so delay then returns at once.
            return 0L;
        }
    }

    /**
     * An attribute that names a resource id is loaded through ResourceLoader. A literal value,
     * such as a plain color with resource id 0, or a failed load falls back to the holder's own
     * getColorStateList.
     */
    public static ColorStateList resolveColorStateListFromHolder(Context context, TypedArrayWrapper holder,
                                                                 int index) {
        TypedArray array = holder.typedArray;
        if (array.hasValue(index)) {
            int resId = array.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList csl = ResourceLoader.getColorStateList(context, resId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        return holder.getColorStateList(index);
    }

    /**
     * Same lookup as the holder version, but reads a raw TypedArray and falls back to its
     * getColorStateList.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resId = array.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList csl = ResourceLoader.getColorStateList(context, resId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        return array.getColorStateList(index);
    }

    /**
     * An attribute naming a resource id is loaded through CoroutineScopes.loadDrawable; if that
     * returns null or the id is 0, the TypedArray's own drawable is returned.
     */
    public static Drawable resolveDrawable(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resId = array.getResourceId(index, 0);
            if (resId != 0) {
                Drawable drawable = CoroutineScopes.loadDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return array.getDrawable(index);
    }

    /**
     * Reuses the cancellable resume cached on a DispatchedResumption when it can, and creates a
     * new one otherwise. A plain continuation always gets a new one in mode 1.
     */
    public static final CancellableResume claimResumable(Continuation continuation) {
        if (!(continuation instanceof DispatchedResumption)) {
            return new CancellableResume(1, continuation);
        }
        DispatchedResumption dispatched = (DispatchedResumption) continuation;
        long offset = DispatchedResumption.reusableOffset;
        Unsafe unsafe;
        CancellableResume claimed;
        // Spin until the reusable slot is claimed, or a reusable continuation is taken from it.
        claim:
        while (true) {
            unsafe = UnsafeHolder.unsafe;
            Object prev = unsafe.getObjectVolatile(dispatched, offset);
            // An empty slot is marked as claimed. claimed stays null, so a new mode-2 resume is
            // created at the end.
            if (prev == null) {
                unsafe.putObjectVolatile(dispatched, offset, reusableClaimedState);
                claimed = null;
                break;
            }
            if (prev instanceof CancellableResume) {
                do {
                    unsafe = UnsafeHolder.unsafe;
                    // The cached resume is taken only if the slot still holds it. If another
                    // thread changes the slot first, the outer loop reads it again.
                    if (unsafe.compareAndSwapObject(dispatched, DispatchedResumption.reusableOffset, prev,
                            reusableClaimedState)) {
                        claimed = (CancellableResume) prev;
                        break claim;
                    }
                } while (unsafe.getObjectVolatile(dispatched, offset) == prev);
                continue;
            }
            // The claimed marker or a stored Throwable makes the loop spin until the slot changes;
            // any other value is reported as an inconsistent state.
            if (prev != reusableClaimedState && !(prev instanceof Throwable)) {
                CoroutineErrors.stateFailed(prev, "Inconsistent state ");
                return null;
            }
        }
        if (claimed != null) {
            long stateOffset = CancellableResume.stateOffset;
            Object current = unsafe.getObjectVolatile(claimed, stateOffset);
            // A claimed resume whose completed state still holds an idempotent resume is detached
            // and not reused. Otherwise its decision and state are reset to UNDECIDED and active,
            // so it behaves like a fresh one.
            if (current instanceof CompletedResume && ((CompletedResume) current).idempotentResume != null) {
                claimed.detachChild();
            } else {
                unsafe.putIntVolatile(claimed, CancellableResume.decisionOffset, CancellableResume.UNDECIDED);
                unsafe.putObjectVolatile(claimed, stateOffset, ActiveState.INSTANCE);
                return claimed;
            }
        }

        return new CancellableResume(2, continuation);
    }

    public static int resolveThemeDimension(Context context, int styleResId) {
        if (styleResId != 0) {
            // The TypedArray is recycled before the value is used; the value was copied into
            // typedValue and does not need the array.
            TypedArray attributes = context.obtainStyledAttributes(styleResId, StyleableAttrs.dimensionAttrs);
            TypedValue typedValue = new TypedValue();
            // Index 4 is read first, and index 2 only when 4 has no value. With neither set, or
            // with styleResId equal to 0, the result is 0.
            boolean hasValue = attributes.getValue(4, typedValue);
            if (!hasValue) {
                hasValue = attributes.getValue(2, typedValue);
            }
            attributes.recycle();
            if (hasValue) {
                int complexUnit = typedValue.getComplexUnit();
                int data = typedValue.data;
                // Sp values are scaled by density; other units use the platform conversion.
                if (complexUnit == TypedValue.COMPLEX_UNIT_SP)
                    return Math.round(
                            TypedValue.complexToFloat(data)
                                * context.getResources().getDisplayMetrics().density);
                else
                    return TypedValue.complexToDimensionPixelSize(
                            data, context.getResources().getDisplayMetrics());
            }
        }
        return 0;
    }

    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray,
                                                int index, int defaultDimension) {
        TypedValue value = new TypedValue();
        // When the entry is a theme attribute reference, it is resolved against the context's
        // theme, and defaultDimension is used if the theme lacks it. Otherwise the entry is read
        // directly.
        if (typedArray.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray styledAttributes = context.getTheme()
                    .obtainStyledAttributes(new int[]{value.data});
            int dimensionPixelSize =
                    styledAttributes.getDimensionPixelSize(0, defaultDimension);
            styledAttributes.recycle();
            return dimensionPixelSize;
        }
        return typedArray.getDimensionPixelSize(index, defaultDimension);
    }

    public static boolean isLargeFontScale(Context context) {
        // A font scale of 1.3 or more counts as large; for example 1.3 gives true and 1.15 gives
        // false.
        return context.getResources().getConfiguration().fontScale >= 1.3F;
    }

    public static boolean isFromSource(MotionEvent event, int source) {
        // source may have several bits, and every one must be set in the event's source for a
        // match.
        return (event.getSource() & source) == source;
    }

    public static PendingIntent buildStatusIntent(Context context,
                                                  Class<?> receiver, String action,
                                                  SmsRequest request) {
        Intent intent = new Intent(context, receiver);
        intent.setAction(action);
        Uri uri = Uri.parse("sms-status://" + request.id);
        intent.setData(uri);
        intent.putExtra("msg_id", request.id);
        intent.putExtra("mobile", request.mobile);
        intent.putExtra("message", request.message);
        intent.putExtra("sub_id", request.subId);
        intent.putExtra("queued_at", request.queuedAt);
        intent.putExtra("attempts", request.attempts);
        // FLAG_UPDATE_CURRENT refreshes the extras when the same message id is scheduled again;
        // FLAG_IMMUTABLE stops the receiver's sender from changing them.
        return PendingIntent.getBroadcast(context, request.id.hashCode(),
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs only while the "proxy_notification_initialized" preference is false. Delegation
     * defaults to enabled, and a boolean meta-data entry in the app's manifest under the
     * delegation key can override it.
     */
    public static void initNotificationDelegation(Context context) {
        boolean notificationDelegationEnabled =
                CommonHelpers.getPreferences(context).getBoolean("proxy_notification_initialized", false);
        if (!notificationDelegationEnabled) {
            Context applicationContext = context.getApplicationContext();
            notificationDelegationEnabled = true;
            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
                try {
                    ApplicationInfo applicationInfo =
                            packageManager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("firebase_messaging_notification_delegation_enabled")) {
                        notificationDelegationEnabled =
                                applicationInfo.metaData.getBoolean("firebase_messaging_notification_delegation_enabled");
                    }
                } catch (PackageManager.NameNotFoundException unused) {
                }
            }
            // From API 29 the setup task runs at once on the calling thread. Earlier versions
            // create only an already-completed task, whose result is discarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CompletionSource completionSource = new CompletionSource();
                new DelegationSetupTask(context, notificationDelegationEnabled, completionSource).run();
            } else {
                CoroutineScopes.completedTask(null);
            }
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no runtime check and a checked exception passes
        // through. The declared return type lets callers write "throw rethrow(x)".
        throw (T) thrown;
    }
}
