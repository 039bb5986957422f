// Stand-in for the two `register` forms of Gradle's Kotlin DSL (gradle-kotlin-dsl), which no registry
// here serves and which Gradle itself provides at run time. They hand on to TaskContainer.register.
package org.gradle.kotlin.dsl

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Task> TaskContainer.register(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
  register(name, T::class.java, Action<T> { it.configuration() })

inline fun <reified T : Task> TaskContainer.register(name: String, vararg arguments: Any): TaskProvider<T> =
  register(name, T::class.java, *arguments)
