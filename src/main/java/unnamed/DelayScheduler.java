package unnamed;

/**
 * Resumes a continuation after a delay.
 */
public interface DelayScheduler {
    void scheduleResumeAfterDelay(long timeMillis, CancellableResume continuation);
}
