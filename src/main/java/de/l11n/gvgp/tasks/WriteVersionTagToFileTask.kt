/*
 * Gradle task that writes the version tag, built from the applied plugin's version and the
 * project's extension, into the configured output file.
 */
package de.l11n.gvgp.tasks

import de.l11n.gvgp.GitVersioningExtension
import de.l11n.gvgp.GitVersioningGradlePlugin
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "This task depends on the underlying git repository. If the branch is changed, but the gradle configuration is not affected by this change, it should still run again, because the available tags could have changed.")
open class WriteVersionTagToFileTask : DefaultTask() {
    @OutputFile
    val outputFile: RegularFileProperty = project.objects.fileProperty()

    @TaskAction
    fun action() {
        val extension = project.extensions.getByType(GitVersioningExtension::class.java)
        // Gradle's getPlugin throws if this plugin class has not been applied to the project.
        val version = project.plugins.getPlugin(GitVersioningGradlePlugin::class.java).version
        // Missing parent folders are created first so writeText can open the file. Any earlier
        // content is replaced. Unlike the tag-creating task, no branch name is passed here.
        outputFile.get().asFile
            .also { if (!it.parentFile.exists()) it.parentFile.mkdirs() }
            .writeText(version.createVersionTag(extension))
    }
}
