// Example that does Gradle's part, since no Gradle distribution is served here: it makes the project
// with Gradle's ProjectBuilder, runs its build.gradle, fires afterEvaluate, then runs each named task
// after the tasks it depends on. Usage: <project directory> [task ...]
package de.l11n.gvgp.example

import groovy.lang.GroovyShell
import groovy.util.DelegatingScript
import org.codehaus.groovy.control.CompilerConfiguration
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.nio.file.Files

fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "Usage: <project directory> [task ...]" }
  val projectDir = File(args[0]).absoluteFile
  val project = ProjectBuilder.builder().withProjectDir(projectDir)
    .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile()).build() as ProjectInternal

  val configuration = CompilerConfiguration().apply { scriptBaseClass = DelegatingScript::class.java.name }
  val script = GroovyShell(configuration).parse(projectDir.resolve("build.gradle")) as DelegatingScript
  script.setDelegate(project)
  script.run()
  project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)

  val executed = mutableSetOf<Task>()
  args.drop(1).forEach { runTask(project.tasks.getByName(it), executed) }
}

/**
 * Runs the task's dependencies, then its actions, as Gradle does; each task once.
 */
fun runTask(task: Task, executed: MutableSet<Task> = mutableSetOf()) {
  if (!executed.add(task)) return
  task.taskDependencies.getDependencies(task).forEach { runTask(it, executed) }
  println("> Task ${task.path}")
  task.actions.forEach { it.execute(task) }
}
