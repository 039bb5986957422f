/*
 * Build failure carrying a message, thrown as a GradleException so Gradle reports it.
 */
package de.l11n.gvgp

import org.gradle.api.GradleException

class GitVersioningException(message: String) : GradleException(message)
