package unnamed

internal object MigrationRunner {

    private object Runner {
        // Applies every migration that wants to run and queues its clean-up step.
        suspend fun run(
            migrations: List<PrefMigration>,
            output: MutableList<suspend () -> Unit>,
            input: Any?,
        ): Any? {
            var value = input
            for (migration in migrations) {
                // Each check sees the value returned by the previous migration, not the original
                // input.
                val result = migration.shouldMigrate(value) as Boolean
                if (!result) continue
                // Cleanup is queued before migrate runs, so it stays in the list even if migrate
                // throws; it runs only when the caller invokes it.
                output.add {
                    MigrationCleanup.cleanUp(migration)
                }
                val parsedResult = SharedPreferencesView(migration.sharedPreferences.value, migration.keysToMigrate)
                value = migration.migrate(parsedResult, value)
            }
            return value
        }
    }

    suspend fun run(
        migrations: List<PrefMigration>,
        output: MutableList<suspend () -> Unit>,
        input: Any?,
    ): Any? = Runner.run(migrations, output, input)
}
