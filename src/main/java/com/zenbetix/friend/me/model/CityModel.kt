/*
 * Declares CityModel, a class with no fields, methods or supertype of its own.
 */
package com.zenbetix.friend.me.model

class CityModel
