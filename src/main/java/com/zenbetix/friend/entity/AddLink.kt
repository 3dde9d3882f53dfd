/*
 * Declares an empty class that has no fields, constructor parameters or behavior.
 */
package com.zenbetix.friend.entity

class AddLink
