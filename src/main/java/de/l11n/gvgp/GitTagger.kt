/*
 * Creates git tags through JGit, returning an existing tag instead of a new one when its name
 * already matches. The Project constructor fails at once when no repository is found, while the
 * primary constructor accepts a null Git and fails only when createTag is called.
 */
package de.l11n.gvgp

import de.l11n.gvgp.extensions.getNameTrimmedTagPrefix
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project

class GitTagger(private val git: Git?) {
  constructor(project: Project) : this(
    FileRepositoryBuilder().findGitDir(project.projectDir).let {
      if (it.gitDir == null) {
        throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY)
      } else it.build()
    }.let { Git.wrap(it) }
  )

  internal fun createTag(tagName: String, annotated: Boolean): Ref {
    if (git === null) throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY)
    // Names are compared through getNameTrimmedTagPrefix, and a matching tag is returned as it is,
    // so the annotated flag then has no effect.
    val tag = git.tagList().call().firstOrNull { it.getNameTrimmedTagPrefix() == tagName }
    return tag ?: git.tag()
      .setAnnotated(annotated)
      .setName(tagName)
      .call()
  }

  internal companion object {
    internal const val ERROR_MSG_NO_VALID_REPOSITORY =
      "No valid git repository. Use \"git init\" to initialize one"
  }
}
