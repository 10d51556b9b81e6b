// Stand-in for the uni-app runtime's JsonNotNull marker on fields that are never null.
package io.dcloud.uts

annotation class JsonNotNull
