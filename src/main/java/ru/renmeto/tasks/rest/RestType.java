/*
 * HTTP methods a RestTask chooses between when building its request.
 */
package ru.renmeto.tasks.rest;

public enum RestType {
	GET, POST, DELETE
}
