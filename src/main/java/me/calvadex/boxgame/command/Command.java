/*
 * Runtime-visible method annotation that marks a command handler and carries its syntax text, its
 * alias names and the permission level it requires.
 */
package me.calvadex.boxgame.command;

import android.support.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Keep
public @interface Command {

	String syntax();

	String[] alias();

	int perm();
}
