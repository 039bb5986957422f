package de.l11n.gvgp.extensions

import de.l11n.gvgp.GitTagger
import de.l11n.gvgp.GitVersioningException
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project
import org.slf4j.LoggerFactory
import java.io.IOException

private val logger = LoggerFactory.getLogger("GitExtensions")

const val BRANCH_OVERRIDE_KEY = "de.l11n.gvgp.branch.override"

/**
 * Keeps only tags whose commit is reachable from HEAD, the head of the current branch or the commit
 * checked out on a detached HEAD. If HEAD cannot be resolved (no commit yet), the resulting
 * NullPointerException gives an empty list instead of an error.
 */
fun Git.fetchAllTagsFromCurrentBranch(): List<Ref> {
    return try {
        RevWalk(repository).use { revWalk ->
            val headCommit = revWalk.parseCommit(repository.resolve(Constants.HEAD))
            tagList().call().filter { revWalk.isMergedInto(revWalk.parseCommit(it.objectId), headCommit) }
        }
    } catch (e: NullPointerException) {
        emptyList()
    }
}

@Throws(IOException::class)
fun Git.getCurrentBranchRef(): Ref {
    // On a detached HEAD the branch is the id of the checked-out commit, so HEAD is that commit's Ref.
    val branchName = this.repository.branch
    return this.repository.exactRef(if (ObjectId.isId(branchName)) Constants.HEAD else "refs/heads/$branchName")
}

/**
 * Any failure becomes null and is logged only at debug level.
 */
fun Git.tryGetCurrentBranchRef(): Ref? {
    return try {
        getCurrentBranchRef()
    } catch (e: Exception) {
        logger.debug("Failed to receive current branch Ref", e)
        null
    }
}

fun Git.getCommitToRef(ref: Ref): RevCommit {
    return RevWalk(this.repository).use {
        it.parseCommit(ref.objectId)
    }
}

/**
 * A system property under BRANCH_OVERRIDE_KEY wins over the repository. A null Git or missing
 * branch yields "NO_VALID_BRANCH".
 */
fun Git?.getCurrentBranchName(): String {
    System.getProperty(BRANCH_OVERRIDE_KEY)?.also {
        return it
    }
    return this?.repository?.branch ?: "NO_VALID_BRANCH"
}

fun createGit(project: Project): Git {
    // findGitDir searches upward from the project directory and leaves gitDir null when nothing is
    // found.
    val gitDirBuilder = FileRepositoryBuilder().readEnvironment().findGitDir(project.projectDir)
    if (gitDirBuilder.gitDir == null) {
        throw GitVersioningException(GitTagger.ERROR_MSG_NO_VALID_REPOSITORY)
    }
    return Git.wrap(gitDirBuilder.build())
}

/**
 * Logs at error level and returns null instead of failing the build.
 */
fun tryCreateGit(project: Project): Git? {
    return try {
        createGit(project)
    } catch (e: GitVersioningException) {
        logger.error(GitTagger.ERROR_MSG_NO_VALID_REPOSITORY, e)
        null
    }
}

fun Ref.getNameTrimmedTagPrefix(): String = name.removePrefix(Constants.R_TAGS)
