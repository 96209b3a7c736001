package com.seltatix.indiafmradios;

/**
 * The type of a field the activities declare for a cache load task; nothing constructs or calls
 * it, so it has no members.
 */
class LoadTask {
}
