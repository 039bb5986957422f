package de.l11n.gvgp.versioning

import de.l11n.gvgp.GitVersioningExtension
import de.l11n.gvgp.enums.VersionClassification

/**
 * A version number with its classification and the abbreviated hash of the head commit (null
 * without a commit).
 */
class GitVersion(
  private val major: Int,
  private val minor: Int,
  private val patch: Int,
  val versionClassification: VersionClassification,
  private val commitHash: String?,
) {
  private val classifier: String
    get() = versionClassification.name.lowercase()

  /**
   * For example 1.2.4-beta+main.abc1234; with mavenStyleVersionString 1.2.4-beta-main-abc1234.
   */
  fun createVersionString(extension: GitVersioningExtension, branch: String?): String {
    val isRelease = versionClassification.isReleaseVersion()
    val buildParts = listOfNotNull(branch, commitHash?.takeIf { extension.addHashToVersion.get() })
    return buildString {
      append("$major.$minor.$patch")
      if (!isRelease || extension.addReleaseClassifierToVersionString.get()) append("-$classifier")
      if (extension.mavenStyleVersionString.get()) buildParts.forEach { append("-$it") }
      else if (buildParts.isNotEmpty()) append(buildParts.joinToString(".", prefix = "+"))
      if (!isRelease && extension.addSnapshotToAllNotReleaseVersions.get()) append("-SNAPSHOT")
    }
  }

  /**
   * For example release/1.2.4, or beta/1.2.4-main with a branch.
   */
  fun createVersionTag(extension: GitVersioningExtension, branch: String? = null): String {
    val prefix = if (versionClassification.isReleaseVersion()) extension.prefixForTagReleaseVersions.get() else classifier
    return "$prefix/$major.$minor.$patch" + (branch?.let { "-$it" } ?: "")
  }
}
