/*
 * Declares an empty class with no fields, methods or constructor parameters.
 */
package com.zenbetix.friend.home.model

class Location {
}
