/*
 * Turns the embedded JSON manifests into landscape descriptors and registers them in
 * LandscapeInfoCollection. Each LandscapeItem pairs a builder lambda with manifest text.
 * registerAll walks the item array in order and calls createLandscapeInfo for each item. That call
 * parses the text into a sealed LandscapeManifest, wraps it in a LandscapeInfo together with the
 * builder and a local path, and the result is then put into the collection. The object keeps no
 * mutable state of its own, so repeated registerAll calls rebuild and put every descriptor again.
 */
package app.landscape

import airport.AirportLandscapePart
import app.config2.DebugFlags
import app.json.JsonConverter
import app.json2.JsonUtils
import app.landscape.content.TownLandscape
import app.landscape.parts.WinterLandscape
import app.landscape2.SummerLandscape
import app.resources.DrawableIds
import app.sky.landscape.SkyLandscape
import app.welrivex.WelriVexLandscape
import animal.OceanLandscape
import landscape.ForegroundLandscape
import landscape.parts.SeasonalLandscape
import app.config2.Action
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest

object LandscapeCatalog {
    /**
     * Eleven entries, held in this order, which is the order registerAll puts them. Each jsonText
     * must carry an id with the native prefix, because createLandscapeInfo forces it with !! and
     * derives the local folder from it. Sizes and levels are written as quoted strings, and the
     * Sky entry omits horizonLevel and portrait.
     */
    private val items: Array<LandscapeItem> = arrayOf(
        LandscapeItem(
            builder = { SeasonalLandscape() },
            jsonText = """{name:"Village", type:"plugin", id:"com.yowindow.village",
   width:"960", height:"960", horizonLevel:"785",
	portrait:{
		pivot:{
			x:"420",
			y:"960"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
about:"(C) Northwind Labs
Art: Sam Fielding
Programming: Oscar Lindqvist"
}""",
        ),
        LandscapeItem(
            builder = { SummerLandscape() },
            jsonText = """{
    name:"Village2", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"602",
    yMinPan:"780",
	portrait:{
		pivot:{
			x:"420",
			y:"780"
		},
		undisclosedSize: {
			width:"500",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "420",
            y: "760"
        },
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Northwind Labs
Art: Sam Fielding, Mira Tolland
Programming: Oscar Lindqvist"
}""",
        ),
        LandscapeItem(
            builder = { TownLandscape() },
            jsonText = """{name: "Town", type: "plugin", id: "com.yowindow.town",
   width: "1200", height: "1200", horizonLevel: "852",
   hudConflictLevel : "731",
   about: "(C) Northwind Labs
Art: Greta Vance, Sam Fielding, Hugo Brandt
Programming: Oscar Lindqvist",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}""",
        ),
        LandscapeItem(
            builder = { app.halloween.WinterLandscape() },
            jsonText = """{name: "Americana", type: "plugin", id: "com.yowindow.americana",
   width: "1200", height: "1200", horizonLevel: "815",
   hudConflictLevel : "731",
   about: "(C) Northwind Labs
Art: Art: Ruth Calder, Peter K. Holm
Programming: Oscar Lindqvist",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}""",
        ),
        LandscapeItem(
            builder = { WelriVexLandscape() },
            jsonText = """{name: "Station", type: "plugin", id: "com.yowindow.station",
   width: "1200", height: "1200", horizonLevel: "860",
   hudConflictLevel : "740",
   about: "(C) Northwind Labs
Art: Ruth Calder, Peter K. Holm
Programming: Oscar Lindqvist",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}""",
        ),
        LandscapeItem(
            builder = { WinterLandscape() },
            jsonText = """{name: "Valley", type: "plugin", id: "com.yowindow.valley",
   width: "960", height: "960", horizonLevel: "750",
   about: "(C) Northwind Labs
Art: Sam Fielding, Nils Avery
Programming: Oscar Lindqvist",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}""",
        ),
        LandscapeItem(
            builder = { landscapes.SeasonalLandscape() },
            jsonText = """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "960", height: "960", horizonLevel: "715",
    about: "(C) Northwind Labs
Art: Nils Avery, Sam Fielding
Programming: Oscar Lindqvist",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}""",
        ),
        LandscapeItem(
            builder = { AirportLandscapePart() },
            jsonText = """{name: "Airport", type: "plugin", id: "com.yowindow.airport",
   width: "960", height: "960", horizonLevel: "806",
   about: "(C) Northwind Labs
Art: Greta Vance, Sam Fielding
Programming: Oscar Lindqvist",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}""",
        ),
        LandscapeItem(
            builder = { ForegroundLandscape() },
            jsonText = """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "960", height: "960", horizonLevel: "795",
   about: "(C) Northwind Labs
Art: Greta Vance, Sam Fielding
Programming: Oscar Lindqvist",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}""",
        ),
        LandscapeItem(
            builder = { OceanLandscape() },
            jsonText = """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    about:"(C) Northwind Labs",
	portrait:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}""",
        ),
        LandscapeItem(
            builder = { SkyLandscape() },
            jsonText = """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
   width: "1280", height: "1280",
   about: "(C) Northwind Labs
Art: Sam Fielding
Programming: Oscar Lindqvist"
}""",
        ),
    )

    /**
     * Static for JVM callers, so they can call it without going through the object instance.
     */
    @JvmStatic
    fun toLandscapeName(fullId: String): String {
        // The check looks for the prefix anywhere in fullId, not only at its start.
        if (fullId.indexOf("com.yowindow.") == -1) {
            // Any id without the prefix fails here, including an empty string.
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        // Drops the first prefix-length characters, so "com.yowindow.town" becomes "town".
        return fullId.substring("com.yowindow.".length)
    }

    /**
     * Builds one descriptor from an item, and landscapeRootPath becomes the parent of its local
     * folder. Parsing goes text, then JsonUtils.parse, then a JSON object via JsonConverter, and
     * the manifest reads that object. Any failure in these steps propagates to the caller.
     */
    fun createLandscapeInfo(landscapeRootPath: String, item: LandscapeItem): LandscapeInfo {
        val manifest = LandscapeManifest()
        val string = item.jsonText
        val read = JsonUtils.parse(string)
        val properties = JsonConverter.toJsonObject(read)
        manifest.readJson(properties)
        // This is set after readJson, so it replaces whatever the manifest text produced, and it
        // is set before seal() so the change is part of the sealed manifest.
        manifest.isPanDownAllowed = false
        manifest.seal()

        // Read from the same parsed object as the manifest. It stays nullable until forced below,
        // so a manifest without an id throws NullPointerException at the next line.
        var id = JsonUtils.getString(properties, "id")

        val info = LandscapeInfo(id!!)
        info.manifest = manifest
        info.setLandscapeBuilder(item.builder)
        // Only the Station and Ocean entries get a seven-day, non-rewarded trial and an explicit
        // drawable. These are assigned after seal(), directly on the manifest object.
        if ("com.yowindow.station" == info.id) {
            info.trialDaysCounter = 7
            info.isRewardedTrial = false
            info.manifest.drawableId = DrawableIds.stationLandscape
        }
        if ("com.yowindow.ocean" == info.id) {
            info.trialDaysCounter = 7
            info.isRewardedTrial = false
            info.manifest.drawableId = DrawableIds.oceanLandscape
        }
        // Strips the prefix for the folder name only; info.id keeps the full value, for example
        // "com.yowindow.ocean" keeps that id and gets the folder "ocean".
        if (id!!.indexOf("com.yowindow.") != -1) {
            id = id!!.substring("com.yowindow.".length)
        }
        // With registerAll's root this gives paths such as "landscape/valley".
        info.localPath = "$landscapeRootPath/$id"
        return info
    }

    /**
     * Every item is parsed on each call, including Village2 when it is then skipped, so a
     * malformed manifest in any entry aborts registration of the entries after it.
     */
    fun registerAll() {
        for (item in items) {
            val info = createLandscapeInfo("landscape", item)
            // Village2 is only registered when the debug flag is set
            if (info.id != "com.yowindow.village2" || DebugFlags.isDebug) {
                // The condition is true for every other id; for Village2 it depends on
                // DebugFlags.isDebug at call time.
                LandscapeInfoCollection.put(info)
            }
        }
    }

    /**
     * Holds the raw builder and manifest text; nothing is parsed until createLandscapeInfo runs.
     */
    class LandscapeItem(
        builder: Action<out Landscape?>,
        val jsonText: String
    ) {
        /**
         * The cast lets lambdas that return specific landscape types be stored under one type. It
         * is unchecked at runtime because of generic erasure, so a builder that yields null is
         * only noticed when its result is used.
         */
        val builder: Action<Landscape> = builder as Action<Landscape>
    }
}
