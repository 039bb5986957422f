/*
 * Gradle task that, only when its condition holds at run time, builds a version tag from the
 * plugin's version, the project's extension and the supplied branch name. It then hands that tag
 * to the plugin's tagger to create it.
 */
package de.l11n.gvgp.tasks

import de.l11n.gvgp.GitVersioningExtension
import de.l11n.gvgp.GitVersioningGradlePlugin
import de.l11n.gvgp.extensions.getByType
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import javax.inject.Inject

@DisableCachingByDefault(because = "This task depends on the underlying git repository. If the branch is changed, but the gradle configuration is not affected by this change, it should still run again, because the available tags could have changed.")
open class CreateVersionTagTask @Inject constructor(
    private val plugin: GitVersioningGradlePlugin,
    private val condition: () -> Boolean,
    private val branchSupplier: () -> String
) : DefaultTask() {

    @OutputDirectory
    val outputFiles: DirectoryProperty = project.objects.directoryProperty()

    init {
        this.group = GitVersioningGradlePlugin.TASK_GROUPING
        // The output directory points at the repository's refs/tags folder, and it is set only
        // when the plugin has a git dir; otherwise the property stays unset.
        plugin.gitDir?.also { gitDir -> outputFiles.set(gitDir.resolve("refs").resolve("tags")) }
    }

    @TaskAction
    fun action() {
        val extension = project.extensions.getByType(GitVersioningExtension::class)
        // The condition and the branch supplier are called only when the task runs, so they see
        // the repository as it is at execution time rather than at configuration time.
        if (condition()) {
            plugin.gitTagger.createTag(plugin.version.createVersionTag(extension, branchSupplier()), true)
        }
    }
}
