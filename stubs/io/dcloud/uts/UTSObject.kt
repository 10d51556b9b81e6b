// Stand-in for the uni-app runtime's UTSObject, the base of the plug-ins' data types.
package io.dcloud.uts

open class UTSObject
