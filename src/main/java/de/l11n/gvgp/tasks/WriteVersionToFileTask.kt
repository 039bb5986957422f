/*
 * Gradle task that writes the project's version, as text, into the configured output file.
 */
package de.l11n.gvgp.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "This task depends on the underlying git repository. If the branch is changed, but the gradle configuration is not affected by this change, it should still run again, because the available tags could have changed.")
open class WriteVersionToFileTask : DefaultTask() {
    @OutputFile
    val outputFile: RegularFileProperty = project.objects.fileProperty()

    @TaskAction
    fun action() {
        // Parent folders are created before writing. The version's toString result replaces any
        // earlier content of the file.
        outputFile.get().asFile
            .also { if (!it.parentFile.exists()) it.parentFile.mkdirs() }
            .writeText(project.version.toString())
    }
}
