/*
 * Overloads taking a KClass that pass its Java class to ExtensionContainer's create and getByType.
 */
package de.l11n.gvgp.extensions

import org.gradle.api.plugins.ExtensionContainer
import kotlin.reflect.KClass

fun <T : Any> ExtensionContainer.create(name: String, type: KClass<T>): T = create(name, type.java)

fun <T : Any> ExtensionContainer.getByType(type: KClass<T>): T = getByType(type.java)
