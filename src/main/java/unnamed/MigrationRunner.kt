/*
 * Passes a value through preference migrations in list order. Each migration whose shouldMigrate
 * accepts the current value gets a view of its preferences limited to keysToMigrate and returns
 * the next value. A clean-up step for each applied migration is appended to cleanUps.
 */
package unnamed

internal object MigrationRunner {

    private object Runner {
        // Applies every migration that wants to run and queues its clean-up step.
        suspend fun run(
            migrations: List<PrefMigration>,
            cleanUps: MutableList<suspend () -> Unit>,
            input: Any?,
        ): Any? {
            var value = input
            for (migration in migrations) {
                // A skipped migration leaves the value as it is and queues no clean-up.
                if (!migration.shouldMigrate(value)) continue
                // The clean-up is queued before migrate runs, so it stays listed even if migrate
                // throws.
                cleanUps.add {
                    MigrationCleanup.cleanUp(migration)
                }
                val view = SharedPreferencesView(migration.sharedPreferences.value, migration.keysToMigrate)
                value = migration.migrate(view, value)
            }
            return value
        }
    }

    suspend fun run(
        migrations: List<PrefMigration>,
        cleanUps: MutableList<suspend () -> Unit>,
        input: Any?,
    ): Any? = Runner.run(migrations, cleanUps, input)
}
