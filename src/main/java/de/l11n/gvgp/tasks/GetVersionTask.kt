/*
 * Prints the project's version to standard output, as Gradle holds it when the task runs, after
 * the plugin has set it.
 */
package de.l11n.gvgp.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "This task depends on the underlying git repository. If the branch is changed, but the gradle configuration is not affected by this change, it should still run again, because the available tags could have changed.")
open class GetVersionTask : DefaultTask() {
    @TaskAction
    fun action() {
        println(project.version)
    }
}
