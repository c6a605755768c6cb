package app.update

import rs.lib.task2.Task2

/**
 * The task that asks the store for update info; on success info is set.
 */
abstract class AppUpdateCheckBase : Task2() {
    var info: AppUpdateInfoBase? = null
}
