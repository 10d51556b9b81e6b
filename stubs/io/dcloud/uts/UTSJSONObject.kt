// Stand-in for the uni-app runtime's UTSJSONObject, the base of the typed JS parameter objects.
package io.dcloud.uts

open class UTSJSONObject
