/*
 * Grades a version as alpha, beta or release, where only RELEASE counts as a release.
 */
package de.l11n.gvgp.enums

enum class VersionClassification {
  ALPHA,
  BETA,
  RELEASE;

  fun isReleaseVersion(): Boolean = this == RELEASE
}
