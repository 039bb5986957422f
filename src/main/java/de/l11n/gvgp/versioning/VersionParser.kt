package de.l11n.gvgp.versioning

import de.l11n.gvgp.GitVersioningExtension
import de.l11n.gvgp.enums.VersionClassification
import de.l11n.gvgp.extensions.fetchAllTagsFromCurrentBranch
import de.l11n.gvgp.extensions.getByType
import de.l11n.gvgp.extensions.getCommitToRef
import de.l11n.gvgp.extensions.getNameTrimmedTagPrefix
import de.l11n.gvgp.extensions.tryGetCurrentBranchRef
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.gradle.api.Project

/**
 * Finds the latest release tag (<prefix>/<major>.<minor>.<patch>, optionally followed by -<branch>)
 * reachable from the current branch. Without a repository, commit or tag the latest is 0.0.0.
 */
class VersionParser(private val project: Project, private val git: Git?) {

  /**
   * On the commit of the latest release tag that version, else its patch + 1. A null
   * classification becomes RELEASE on the tagged commit and BETA otherwise.
   */
  fun parseVersion(versionClassification: VersionClassification?): GitVersion {
    val prefix = project.extensions.getByType(GitVersioningExtension::class).prefixForTagReleaseVersions.get()
    val releaseTagPattern = Regex("${Regex.escape(prefix)}/(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?")
    val latestTag = git?.fetchAllTagsFromCurrentBranch().orEmpty()
      .mapNotNull { tag ->
        releaseTagPattern.matchEntire(tag.getNameTrimmedTagPrefix())
          ?.let { match -> tag to match.groupValues.subList(1, 4).map(String::toInt) }
      }
      .maxWithOrNull(compareBy({ it.second[0] }, { it.second[1] }, { it.second[2] }))
    val (major, minor, patch) = latestTag?.second ?: listOf(0, 0, 0)

    val headCommit = git?.tryGetCurrentBranchRef()?.let { git.getCommitToRef(it) }
    val commitHash = headCommit?.abbreviate(Constants.OBJECT_ID_ABBREV_STRING_LENGTH)?.name()
    return if (latestTag != null && git?.getCommitToRef(latestTag.first) == headCommit) {
      GitVersion(major, minor, patch, versionClassification ?: VersionClassification.RELEASE, commitHash)
    } else {
      GitVersion(major, minor, patch + 1, versionClassification ?: VersionClassification.BETA, commitHash)
    }
  }
}
