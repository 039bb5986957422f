/*
 * Checks the plugin against a real JGit repository in a temporary directory: each test commits,
 * tags and checks out branches, then builds a fresh project and asserts its version or the files
 * and tags its tasks produce. The project helper applies the plugin, applies the settings to the
 * extension and only then fires afterEvaluate, in the order a build script would. Tasks run
 * through runTask, so their dependencies run first. The directory, the lazily created repository
 * and the branch override system property are shared state, and the property is cleared after each
 * test.
 */
package de.l11n.gvgp

import de.l11n.gvgp.enums.VersionClassification
import de.l11n.gvgp.example.runTask
import de.l11n.gvgp.extensions.BRANCH_OVERRIDE_KEY
import de.l11n.gvgp.extensions.getNameTrimmedTagPrefix
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.revwalk.RevCommit
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class GitVersioningGradlePluginTest {

  @TempDir
  lateinit var dir: File

  /**
   * Lazy, so a test that never commits leaves the directory without a repository, which the last
   * test relies on.
   */
  private val git: Git by lazy { Git.init().setDirectory(dir).setInitialBranch("main").call() }

  /**
   * Empty, unsigned commits suffice because only the commit graph and tags matter.
   */
  private fun commit(): RevCommit = git.commit().setMessage("change").setAllowEmpty(true).setSign(false).call()

  /**
   * Annotated, so tags are tag objects that tagsOnHead must peel to reach their commit.
   */
  private fun tag(name: String) = git.tag().setName(name).setAnnotated(true).setMessage(name).setSigned(false).call()

  private fun checkout(branch: String, create: Boolean = false) = git.checkout().setName(branch).setCreateBranch(create).call()

  /** Applies the plugin by its id, sets the settings as a build script would, then fires afterEvaluate. */
  private fun project(plugins: List<String> = emptyList(), settings: GitVersioningExtension.() -> Unit = {}): Project {
    // A new project on each call, so the version reflects the repository as it is at that moment.
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Extra plugins such as "base" go in before this one; "base" supplies assemble.
    plugins.forEach { project.pluginManager.apply(it) }
    project.pluginManager.apply("de.l11n.gvgp")
    project.extensions.getByType(GitVersioningExtension::class.java).settings()
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
  }

  private val Project.plugin: GitVersioningGradlePlugin
    get() = plugins.getPlugin(GitVersioningGradlePlugin::class.java)

  private fun run(project: Project, task: String) = runTask(project.tasks.getByName(task))

  /**
   * Peeling turns an annotated tag into its commit, which is compared with HEAD; names lose the
   * refs/tags/ prefix.
   */
  private fun tagsOnHead(): List<String> = git.tagList().call()
    .filter { git.repository.refDatabase.peel(it).peeledObjectId == git.repository.resolve(Constants.HEAD) }
    .map { it.getNameTrimmedTagPrefix() }

  @AfterEach
  fun clearBranchOverride() {
    // System properties are JVM-wide, so an override would otherwise leak into later tests.
    System.clearProperty(BRANCH_OVERRIDE_KEY)
  }

  @Test
  fun `version comes from the latest release tag reachable from the branch`() {
    commit()
    // No tag gives 0.0.0; HEAD is untagged, so patch + 1 gives 0.0.1, classed BETA with branch
    // main.
    assertEquals("0.0.1-beta+main", project().version)
    tag("release/1.2.3")
    // HEAD now carries the tag, so the version is RELEASE 1.2.3 with neither classifier nor
    // branch.
    assertEquals("1.2.3", project().version)
    commit()
    assertEquals("1.2.4-beta+main", project().version)

    checkout("other", create = true)
    commit()
    tag("release/2.0.0")
    checkout("main")
    // release/2.0.0 sits only on branch other and is not reachable from main.
    assertEquals("1.2.4-beta+main", project().version)

    // highest by number, not by name; a release tag may carry a branch
    tag("release/1.10.0-feature")
    tag("release/1.9.0")
    assertEquals("1.10.0", project().version)

    // a detached HEAD, as CI servers check out, sees the tags reachable from its commit
    checkout("release/1.2.3")
    assertEquals("1.2.3", project().version)
  }

  @Test
  fun `settings shape the version string`() {
    commit()
    tag("release/1.2.3")
    assertEquals("1.2.3-release", project { addReleaseClassifierToVersionString.set(true) }.version)
    checkout("feature", create = true)
    assertEquals("1.2.3", project().version)
    assertEquals("1.2.3+feature", project { gitAddBranchNameToReleaseVersionIfNotOnMain.set(true) }.version)
    checkout("main")
    // The expected string uses a seven-character hash of the new HEAD.
    val hash = commit().abbreviate(7).name()

    assertEquals("1.2.4-beta", project { gitAddBranchNameToBetaVersion.set(false) }.version)
    assertEquals("1.2.4-beta+main.$hash", project { addHashToVersion.set(true) }.version)
    // Maven style joins the branch and hash with "-" in place of "+" and ".".
    assertEquals("1.2.4-beta-main-$hash", project { addHashToVersion.set(true); mavenStyleVersionString.set(true) }.version)
    assertEquals("1.2.4-beta+main-SNAPSHOT", project { addSnapshotToAllNotReleaseVersions.set(true) }.version)
    assertEquals("1.2.4-alpha+main", project { versionClassification.set(VersionClassification.ALPHA) }.version)
    assertEquals("1.2.4", project { versionClassification.set(VersionClassification.RELEASE) }.version)
    // With prefix "v", release/1.2.3 no longer matches, so the version falls back to 0.0.0 and
    // becomes 0.0.1.
    assertEquals("0.0.1-beta+main", project { prefixForTagReleaseVersions.set("v") }.version)
    tag("v/3.0.0")
    assertEquals("3.0.0", project { prefixForTagReleaseVersions.set("v") }.version)
  }

  @Test
  fun `getVersion prints the version and exists only when configured`() {
    commit()
    tag("release/1.2.3")
    assertNull(project().tasks.findByName("getVersion"))
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // stdout is restored in finally so that a failing task leaves System.out intact.
    System.setOut(PrintStream(out, true))
    try {
      run(project { createGetVersionTask.set(true) }, "getVersion")
    } finally {
      System.setOut(stdout)
    }
    assertTrue(out.toString().lines().contains("1.2.3"))
  }

  @Test
  fun `assemble writes the version and the version tag to files`() {
    commit()
    tag("release/1.2.3")
    commit()
    val project = project(listOf("base")) {
      createWriteVersionToFileTask.set(true)
      createWriteVersionTagToFileTask.set(true)
    }
    run(project, "assemble")
    assertEquals("1.2.4-beta+main", dir.resolve("build/gitVersioning/version.txt").readText())
    // The tag file holds beta/1.2.4 without the branch that the version string carries.
    assertEquals("beta/1.2.4", dir.resolve("build/gitVersioning/version-tag.txt").readText())
  }

  @Test
  fun `tagReleaseVersion tags a release once and a beta never`() {
    commit()
    tag("release/1.2.3")
    commit()
    // With no classification set, the untagged HEAD is BETA, so nothing gets tagged.
    run(project(), "tagReleaseVersion")
    assertEquals(emptyList<String>(), tagsOnHead())

    val project = project { versionClassification.set(VersionClassification.RELEASE) }
    run(project, "tagReleaseVersion")
    // A second run adds no tag; the list below still holds one.
    run(project, "tagReleaseVersion")
    assertEquals(listOf("release/1.2.4"), tagsOnHead())
    assertEquals(Constants.OBJ_TAG, git.repository.resolve("refs/tags/release/1.2.4").let {
      git.repository.open(it).type
    })
    // HEAD now carries release/1.2.4, so the default classification becomes RELEASE.
    assertEquals("1.2.4", project().version)
  }

  @Test
  fun `tagBetaVersion tags a beta with its branch`() {
    commit()
    tag("release/1.2.3")
    commit()
    run(project { createTaskForTagBetaVersions.set(true) }, "tagBetaVersion")
    assertEquals(listOf("beta/1.2.4-main"), tagsOnHead())
  }

  @Test
  fun `the branch override property replaces the branch`() {
    commit()
    System.setProperty(BRANCH_OVERRIDE_KEY, "override")
    assertEquals("0.0.1-beta+override", project().version)
  }

  @Test
  fun `isReleaseAndOnConfiguredMainBranch needs a release on the main branch`() {
    commit()
    // Without a tag the version is BETA, so the answer is false even on main.
    assertFalse(project().let { it.plugin.isReleaseAndOnConfiguredMainBranch(it) })
    tag("release/1.2.3")
    assertTrue(project().let { it.plugin.isReleaseAndOnConfiguredMainBranch(it) })
    checkout("feature", create = true)
    val project = project()
    assertTrue(project.plugin.isReleaseVersion())
    // The version is a release, but the branch is feature rather than main.
    assertFalse(project.plugin.isReleaseAndOnConfiguredMainBranch(project))
  }

  @Test
  fun `without a repository the plugin applies and tagging fails`() {
    val project = project { versionClassification.set(VersionClassification.RELEASE) }
    // No repository gives 0.0.0 + 1; RELEASE drops the classifier and no branch exists to append.
    assertEquals("0.0.1", project.version)
    assertThrows(GitVersioningException::class.java) { run(project, "tagReleaseVersion") }
  }
}
