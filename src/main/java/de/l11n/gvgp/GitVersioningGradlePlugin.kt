/*
 * Gradle plugin that derives the project version from git and registers optional tasks for tagging
 * and writing that version. apply creates the extension and the shared Git, GitTagger and
 * VersionParser, then sets conventions. Everything that reads the settings is deferred to
 * afterEvaluate, where the version is parsed first and the tasks are registered afterwards. The
 * task lambdas and shouldAddBranch read the lateinit version, so they only work once
 * setProjectVersion has run.
 */
package de.l11n.gvgp

import de.l11n.gvgp.extensions.create
import de.l11n.gvgp.extensions.getByType
import de.l11n.gvgp.extensions.getCurrentBranchName
import de.l11n.gvgp.extensions.tryCreateGit
import de.l11n.gvgp.tasks.CreateVersionTagTask
import de.l11n.gvgp.tasks.GetVersionTask
import de.l11n.gvgp.tasks.WriteVersionTagToFileTask
import de.l11n.gvgp.tasks.WriteVersionToFileTask
import de.l11n.gvgp.versioning.GitVersion
import de.l11n.gvgp.versioning.VersionParser
import org.eclipse.jgit.api.Git
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.kotlin.dsl.register
import java.io.File

class GitVersioningGradlePlugin : Plugin<Project> {

  /**
   * Nullable because the Git created in apply may be null; gitTagger and versionParser receive
   * this same instance.
   */
  private var git: Git? = null
  internal lateinit var gitTagger: GitTagger
  private lateinit var versionParser: VersionParser

  /**
   * Null whenever there is no Git, so callers must handle a project without a repository.
   */
  internal val gitDir: File?
    get() = git?.repository?.directory

  /**
   * This version holds the parsed git version
   */
  internal lateinit var version: GitVersion
    /**
     * Assigned only in setProjectVersion; reading it before afterEvaluate has run throws
     * UninitializedPropertyAccessException.
     */
    private set

  override fun apply(project: Project) {
    val extension: GitVersioningExtension = project.extensions.create(EXTENSION_NAME, GitVersioningExtension::class)

    git = tryCreateGit(project)
    gitTagger = GitTagger(git)
    versionParser = VersionParser(project, git)

    initializeExtension(extension)

    // Deferred so that values set in the build script's gitVersioning block replace the
    // conventions before they are read.
    project.afterEvaluate {
      // Must come first, because every task registration below captures lambdas or conditions that
      // read version.
      setProjectVersion(project)

      createWriteVersionToFileTask(project)
      createWriteVersionTagToFileTask(project)
      createGetVersionTask(project)
      createTagReleaseVersionTask(project)
      createTagBetaVersionTask(project)
    }
  }

  private fun createTagReleaseVersionTask(project: Project) {
    val extension: GitVersioningExtension = project.extensions.getByType(GitVersioningExtension::class)
    // get() cannot fail here, because initializeExtension gave this property a convention.
    if (extension.createTaskForTagReleaseVersions.get() == false)
      return

    // constructor arguments: plugin, version type filter, branch filter
    project.tasks.register<CreateVersionTagTask>(
      TASK_TAG_RELEASE_VERSION_NAME,
      this,
      { version.versionClassification.isReleaseVersion() },
      {
        // The branch is looked up when the task evaluates this lambda, not at registration, and
        // null means no branch filter.
        if (shouldAddBranch(extension)) git.getCurrentBranchName()
        else null
      },
    )
  }

  private fun createTagBetaVersionTask(project: Project) {
    val extension: GitVersioningExtension = project.extensions.getByType(GitVersioningExtension::class)
    if (extension.createTaskForTagBetaVersions.get() == false)
      return

    // constructor arguments: plugin, version type filter, branch filter
    project.tasks.register<CreateVersionTagTask>(
      TASK_TAG_BETA_VERSION_NAME,
      this,
      { !version.versionClassification.isReleaseVersion() },
      {
        if (shouldAddBranch(extension)) git.getCurrentBranchName()
        else null
      },
    )
  }

  private fun createWriteVersionToFileTask(project: Project) {
    val extension: GitVersioningExtension = project.extensions.getByType(GitVersioningExtension::class)
    if (extension.createWriteVersionToFileTask.get() == false)
      return

    val writeFileTask = project.tasks.register<WriteVersionToFileTask>(
      TASK_WRITE_VERSION_TO_FILE,
    ) {
      group = TASK_GROUPING
      // Resolves to build/gitVersioning/version.txt; get() fixes the build directory at
      // registration time.
      outputFile.set(
        project.layout.buildDirectory.dir(BUILD_DIR_NAME).get().file("version.txt")
      )
    }

    // assemble exists only when a plugin that defines it is applied; without it the task stays
    // standalone and the exception is ignored.
    try {
      // add file writing to assemble
      project.tasks.getByName("assemble").dependsOn(writeFileTask)
    } catch (_: UnknownTaskException) {
    }
  }

  private fun createWriteVersionTagToFileTask(project: Project) {
    val extension: GitVersioningExtension = project.extensions.getByType(GitVersioningExtension::class)
    if (extension.createWriteVersionTagToFileTask.get() == false)
      return

    val writeFileTask = project.tasks.register<WriteVersionTagToFileTask>(
      TASK_WRITE_VERSION_TAG_TO_FILE,
    ) {
      group = TASK_GROUPING
      outputFile.set(
        project.layout.buildDirectory.dir(BUILD_DIR_NAME).get().file("version-tag.txt")
      )
    }

    try {
      // add file writing to assemble
      project.tasks.getByName("assemble").dependsOn(writeFileTask)
    } catch (_: UnknownTaskException) {
    }
  }

  private fun createGetVersionTask(project: Project) {
    // get() returns false by default through the convention, so the task is registered only when
    // enabled.
    if (project.extensions.getByType(GitVersioningExtension::class).createGetVersionTask.get()) {
      project.tasks.register<GetVersionTask>(
        name = TASK_GET_VERSION_NAME,
      ) { group = TASK_GROUPING }
    }
  }

  /**
   * Is this a Release version?
   *
   * @return true = Release Version (no alpha/snapshot)
   */
  fun isReleaseVersion(): Boolean = version.versionClassification.isReleaseVersion()

  /**
   * Check if branch is the configured main branch and if the version is a full release
   */
  fun isReleaseAndOnConfiguredMainBranch(extension: GitVersioningExtension): Boolean {
    // Both conditions must hold; for example, a release version on branch develop with
    // gitMainBranch "main" gives false.
    return isReleaseVersion() && git.getCurrentBranchName() == extension.gitMainBranch.get()
  }

  /**
   * Check if project is on main branch and a release version
   */
  fun isReleaseAndOnConfiguredMainBranch(project: Project): Boolean {
    return isReleaseAndOnConfiguredMainBranch(project.extensions.getByType(GitVersioningExtension::class))
  }

  private fun setProjectVersion(project: Project) {
    val extension: GitVersioningExtension = project.extensions.getByType(GitVersioningExtension::class)

    // orNull yields null when versionClassification is unset, leaving the choice to the parser.
    version = versionParser.parseVersion(extension.versionClassification.orNull)
    project.version = version.createVersionString(
      extension,
      if (shouldAddBranch(extension)) git.getCurrentBranchName() else null,
    )
  }

  /**
   * && binds tighter than ||, so this is (release and flag and not on main) or (not release and
   * beta flag); with the defaults, a non-release version on any branch gives true, and a release
   * version gives false.
   */
  private fun shouldAddBranch(extension: GitVersioningExtension): Boolean =
    (version.versionClassification.isReleaseVersion() &&
        extension.gitAddBranchNameToReleaseVersionIfNotOnMain.get() &&
        git.getCurrentBranchName() != extension.gitMainBranch.get() ||
        !version.versionClassification.isReleaseVersion() &&
        extension.gitAddBranchNameToBetaVersion.get())

  private fun initializeExtension(extension: GitVersioningExtension) {
    // Conventions are only defaults: values set later in the build script take precedence, and
    // get() never finds these properties empty.
    extension.gitMainBranch.convention(GitVersioningExtension.DEFAULT_MAIN_BRANCH_NAME)
    extension.gitAddBranchNameToBetaVersion.convention(GitVersioningExtension.DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION)
    extension.gitAddBranchNameToReleaseVersionIfNotOnMain.convention(GitVersioningExtension.DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION)
    extension.addHashToVersion.convention(GitVersioningExtension.DEFAULT_ADD_HASH_TO_VERSION)
    extension.createGetVersionTask.convention(GitVersioningExtension.DEFAULT_CREATE_GET_VERSION_TASK)
    extension.createTaskForTagReleaseVersions.convention(GitVersioningExtension.DEFAULT_CREATE_TASK_FOR_TAG_RELEASE_VERSION)
    extension.createWriteVersionToFileTask.convention(GitVersioningExtension.DEFAULT_CREATE_WRITE_VERSION_TO_FILE_TASK)
    extension.createWriteVersionTagToFileTask.convention(GitVersioningExtension.DEFAULT_CREATE_WRITE_VERSION_TAG_TO_FILE_TASK)
    extension.prefixForTagReleaseVersions.convention(GitVersioningExtension.DEFAULT_PREFIX_TAG_RELEASE_VERSION)
    extension.createTaskForTagBetaVersions.convention(GitVersioningExtension.DEFAULT_CREATE_TASK_FOR_TAG_BETA_VERSION)
    extension.addSnapshotToAllNotReleaseVersions.convention(GitVersioningExtension.DEFAULT_ADD_SNAPSHOT_TO_NON_RELEASE_VERSIONS)
    extension.addReleaseClassifierToVersionString.convention(GitVersioningExtension.DEFAULT_ADD_RELEASE_CLASSIFIER_TO_VERSION_STRING)
    extension.mavenStyleVersionString.convention(GitVersioningExtension.DEFAULT_MAVEN_STYLE_VERSION)
  }

  companion object {
    /**
     * Name under which the build script configures the extension.
     */
    internal const val EXTENSION_NAME = "gitVersioning"
    internal const val TASK_GET_VERSION_NAME = "getVersion"
    internal const val TASK_WRITE_VERSION_TO_FILE = "writeVersionToFile"
    internal const val TASK_WRITE_VERSION_TAG_TO_FILE = "writeVersionTagToFile"
    internal const val TASK_TAG_RELEASE_VERSION_NAME = "tagReleaseVersion"
    internal const val TASK_TAG_BETA_VERSION_NAME = "tagBetaVersion"
    /**
     * The task group and the output directory under the build directory share the value
     * "gitVersioning".
     */
    internal const val TASK_GROUPING = "gitVersioning"
    internal const val BUILD_DIR_NAME = "gitVersioning"
  }
}
