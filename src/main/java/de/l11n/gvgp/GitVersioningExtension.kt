/*
 * Declares the gitVersioning settings a build script can configure, as Gradle managed properties,
 * together with their default values. The plugin sets each default as a convention in
 * initializeExtension, so any value from the build script overrides it. After evaluation the
 * plugin reads these properties to decide which tasks to register, and passes the extension to
 * createVersionString.
 */
package de.l11n.gvgp

import de.l11n.gvgp.enums.VersionClassification
import org.gradle.api.provider.Property

interface GitVersioningExtension {
  val gitMainBranch: Property<String>
  val gitAddBranchNameToBetaVersion: Property<Boolean>
  val gitAddBranchNameToReleaseVersionIfNotOnMain: Property<Boolean>

  /**
   * Unlike every other property this one gets no convention, so it stays unset unless the build
   * sets it, and the plugin then passes null to the version parser.
   */
  val versionClassification: Property<VersionClassification?>

  val addHashToVersion: Property<Boolean>
  val createGetVersionTask: Property<Boolean>
  val createTaskForTagReleaseVersions: Property<Boolean>
  val prefixForTagReleaseVersions: Property<String>
  val createTaskForTagBetaVersions: Property<Boolean>
  val createWriteVersionToFileTask: Property<Boolean>
  val createWriteVersionTagToFileTask: Property<Boolean>
  val addSnapshotToAllNotReleaseVersions: Property<Boolean>
  val addReleaseClassifierToVersionString: Property<Boolean>
  val mavenStyleVersionString: Property<Boolean>

  companion object {
    const val DEFAULT_MAIN_BRANCH_NAME = "main"
    const val DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION = true
    const val DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION = false
    const val DEFAULT_ADD_HASH_TO_VERSION = false
    const val DEFAULT_CREATE_GET_VERSION_TASK = false

    const val DEFAULT_CREATE_TASK_FOR_TAG_RELEASE_VERSION = true
    const val DEFAULT_CREATE_WRITE_VERSION_TO_FILE_TASK = false
    const val DEFAULT_CREATE_WRITE_VERSION_TAG_TO_FILE_TASK = false
    const val DEFAULT_PREFIX_TAG_RELEASE_VERSION = "release"

    const val DEFAULT_CREATE_TASK_FOR_TAG_BETA_VERSION = false

    const val DEFAULT_ADD_SNAPSHOT_TO_NON_RELEASE_VERSIONS = false

    const val DEFAULT_ADD_RELEASE_CLASSIFIER_TO_VERSION_STRING = false

    const val DEFAULT_MAVEN_STYLE_VERSION = false
  }
}
