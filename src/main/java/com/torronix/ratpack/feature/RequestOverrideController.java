/*
 * Subtype that lets injection bind the per-request override source on its own.
 */
package com.torronix.ratpack.feature;

interface RequestOverrideController extends OverrideController {
}
