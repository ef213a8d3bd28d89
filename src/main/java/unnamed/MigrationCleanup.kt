package unnamed

/** Clean-up steps that run once a migration has finished. */
internal object MigrationCleanup {

    private object SharedPreferencesCleanup {
        // Removes the migrated keys (or everything when no keys were given) and deletes the
        // preferences file once it is empty.
        suspend fun cleanUp(migration: PrefMigration) {
            val editor = migration.sharedPreferences.value.edit()
            val migratedKeys = migration.keysToMigrate
            if (migratedKeys == null) {
                editor.clear()
            } else {
                for (key in migratedKeys) editor.remove(key)
            }
            // On failure the method returns early, so the file is kept and the in-memory key set
            // is not cleared.
            if (!editor.commit()) {
                Logger2.logError("PREFS", "Unable to delete migrated keys from SharedPreferences.", null, true)
                return
            }
            // Re-reads the entries after the commit, so the file is deleted only when nothing is
            // left, whether by clear() or by other keys being absent.
            if (migration.sharedPreferences.value.all.isEmpty()) {
                PrefsCleanup.delete(migration.context, migration.name)
            }
            // Reached only after a successful commit.
            migratedKeys?.clear()
        }
    }

    suspend fun cleanUp(migration: PrefMigration) {
        SharedPreferencesCleanup.cleanUp(migration)
    }

    suspend fun cleanUp(migration: Migration) {
        migration.migrate()
    }
}
