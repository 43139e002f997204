/*
 * Parses a dotted major.minor.patch string into three integers and compares two versions field by
 * field in that order. Parsing happens once, in the constructor. A missing part or a non-numeric
 * piece is logged, and every field from that point on stays at zero, so "2.x" yields 2.0.0. Parts
 * after the third are ignored.
 */
package com.obririo.powerinlock.common

import android.util.Log

class VersionModel(vs : String) {
    val classTag = VersionModel::class.simpleName.toString()
    var major : Int = 0
    var minor : Int = 0
    var patch : Int = 0

    init
    {
        try{
            val list = vs.split(".")
            major = list[0].toInt()
            minor = list[1].toInt()
            patch = list[2].toInt()
        }catch(ex : Exception){
            Log.e(classTag, "Failed parsing version string, error: ${ex.message}")
        }
    }

    /**
     * Returns 1 as soon as a higher-order field is greater and 0 only when all three fields match;
     * every other path falls through to -1. For example, 1.4.0 against 1.3.9 returns 1 at the
     * minor check, and 1.2.3 against 1.2.5 reaches -1.
     */
    fun compareToVersion(compareModel: VersionModel) : Int{
        /*
        -1 for the current instance being < the compared model
        0 for equal
        1 for the current instance being > the compared model
         */
        if (major <= compareModel.major)
        {
            if (major == compareModel.major)
            {
                if (minor <= compareModel.minor)
                {
                    if (minor == compareModel.minor)
                    {
                        if (patch <= compareModel.patch)
                        {
                            if (patch == compareModel.patch)
                            {
                                return 0
                            }
                        }
                        else
                        {
                            return 1
                        }
                    }
                }
                else{
                    return 1
                }
            }
        }else{
            return 1
        }
        return -1
    }
}
