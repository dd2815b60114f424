/*
 * Extends the libGDX AssetManager for bundled assets and keeps a second manager, localAssets, for
 * zone files in local storage, with the custom Terrain and Raster loaders registered on both. Zone
 * calls go to whichever storage holds every file of the zone, trying bundled files first. The UI
 * skin loads in phases: queue loadSkinResources and finish loading, queue loadSkin and finish
 * again, then call getSkin, which also sets the atlas that getTexture reads. update advances both
 * managers, and unzipZoneFiles, readFromTextFile and saveToTextFile work on local files.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SkinLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.ObjectMap;
import com.lannoza.se.objects.Terrain;
import com.lannoza.se.util.loaders.RasterLoader;
import com.lannoza.se.util.loaders.TerrainLoader;
import com.lannoza.se.util.maputil.Raster;
import com.lannoza.se.util.maputil.Zone;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Assets extends AssetManager {
    //Loads zone data from local storage (downloaded zones)
    private final AssetManager localAssets;
    /**
     * Null until getSkin runs, and getTexture depends on it.
     */
    private TextureAtlas textures;

    public Assets() {
        super();
        localAssets = new AssetManager(new LocalFileHandleResolver());
        InternalFileHandleResolver internalFileHandleResolver = new InternalFileHandleResolver();
        setLoader(Terrain.class, new TerrainLoader(internalFileHandleResolver));
        setLoader(Raster.class, new RasterLoader(internalFileHandleResolver));
        // Only the bundled manager gets a font loader, so fonts load only from internal files.
        setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(internalFileHandleResolver));
        localAssets.setLoader(Terrain.class, new TerrainLoader(new LocalFileHandleResolver()));
        localAssets.setLoader(Raster.class, new RasterLoader(new LocalFileHandleResolver()));
    }

    public void loadSkinResources() {
        load("fonts/SourceSansPro-Light.ttf", FreeTypeFontGenerator.class);
        load("fonts/SourceSansPro-Regular.ttf", FreeTypeFontGenerator.class);
        load("fonts/SourceSansPro-Bold.ttf", FreeTypeFontGenerator.class);
        load("fonts/SourceSansPro-SemiBold.ttf", FreeTypeFontGenerator.class);
        load("fonts/Roboto-Light.ttf", FreeTypeFontGenerator.class);
        load("fonts/Roboto-Regular.ttf", FreeTypeFontGenerator.class);
        load("images/logo_white.png", Texture.class);
        load("images/background_3D.jpg", Texture.class);
        load("images/textures.atlas", TextureAtlas.class);
    }

    public void loadSkin() {
        // getExtraResources calls get on the fonts and images queued by loadSkinResources, so
        // those must finish loading before this runs or get throws.
        load("images/uiSkin.json", Skin.class,
                new SkinLoader.SkinParameter(getExtraResources()));
    }

    public Skin getSkin() {
        final Skin skin = get("images/uiSkin.json", Skin.class);
        textures = get("images/textures.atlas", TextureAtlas.class);
        return skin;
    }

    /**
     * Builds the named objects the skin JSON refers to: generated fonts, the two images, a white
     * 1x1 region called base, and every entry of colors.json. A colors.json key ending in
     * _drawable becomes a 1x1 region of that colour under the key without the suffix, so
     * panel_drawable is stored as panel, while other keys stay plain colours.
     */
    private ObjectMap<String, Object> getExtraResources() {
        ObjectMap<String, Object> resources = new ObjectMap<String, Object>();
        resources.put("h1", getFont("SourceSansPro-Bold.ttf", 40));
        resources.put("h2", getFont("SourceSansPro-Regular.ttf", 36));
        resources.put("h3", getFont("SourceSansPro-SemiBold.ttf", 30));
        resources.put("h4", getFont("SourceSansPro-Light.ttf", 25));
        resources.put("h5", getFont("SourceSansPro-SemiBold.ttf", 25));
        resources.put("p", getFont("Roboto-Light.ttf", 25));
        resources.put("p_small", getFont("Roboto-Light.ttf", 22));

        resources.put("buttonFont", getFont("SourceSansPro-SemiBold.ttf", 36));
        resources.put("copyrightFont", getFont("SourceSansPro-Regular.ttf", 20));

        resources.put("logo_white", get("images/logo_white.png", Texture.class));
        resources.put("background_3D", get("images/background_3D.jpg", Texture.class));

        resources.put("base", getColorTextureRegion(Color.WHITE));
        ObjectMap<String, Color> colorResources = new Skin(Gdx.files.internal("images/colors.json")).getAll(Color.class);
        for (ObjectMap.Entry<String, Color> colorResource : colorResources) {
            if (colorResource.key.endsWith("_drawable")) {
                resources.put(colorResource.key.replace("_drawable", ""), getColorTextureRegion(colorResource.value));
            } else {
                resources.put(colorResource.key, colorResource.value);
            }
        }
        return resources;
    }

    /**
     * Generates a new BitmapFont at the given pixel size from the loaded generator on each call,
     * with mipmaps and a MipMapLinearNearest minifying filter so text stays smooth when scaled
     * down.
     */
    private BitmapFont getFont(String fontFile, int size) {
        FreeTypeFontGenerator.FreeTypeFontParameter fontParameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        fontParameter.size = size;
        fontParameter.genMipMaps = true;
        fontParameter.minFilter = Texture.TextureFilter.MipMapLinearNearest;
        fontParameter.magFilter = Texture.TextureFilter.Linear;
        return get("fonts/" + fontFile, FreeTypeFontGenerator.class).generateFont(fontParameter);
    }

    /**
     * A single-pixel texture of the colour, stretched by whatever draws it.
     */
    private TextureRegion getColorTextureRegion(Color color) {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        pixmap.fill();
        return new TextureRegion(new Texture(pixmap));
    }

    public TextureRegion getTexture(String name) {
        return textures.findRegion(name);
    }

    /**
     * Only queues the files, so the chosen manager must finish updating before getTerrain. Files
     * are matched by suffix: obj.pal as Terrain, raster.pal as Raster and .jpg as a linearly
     * filtered, edge-clamped Texture; any other file is left unloaded.
     */
    public void loadTerrain(Zone zone) {
        AssetManager assetManager = getAssetManagerForZone(zone);
        final TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
        param.minFilter = Texture.TextureFilter.Linear;
        param.magFilter = Texture.TextureFilter.Linear;
        param.wrapU = Texture.TextureWrap.ClampToEdge;
        param.wrapV = Texture.TextureWrap.ClampToEdge;

        for (String zoneFile : zone.getZoneFiles()) {
            if (zoneFile.endsWith("obj.pal")) {
                assetManager.load(zoneFile, Terrain.class);
            } else if (zoneFile.endsWith("raster.pal")) {
                assetManager.load(zoneFile, Raster.class);
            } else if (zoneFile.endsWith(".jpg")) {
                assetManager.load(zoneFile, Texture.class, param);
            }
        }
    }

    /**
     * Resolves through the local resolver, so only downloaded copies are deleted, and files
     * already gone are skipped.
     */
    public void deleteTerrain(Zone zone) {
        FileHandleResolver handleResolver = localAssets.getFileHandleResolver();
        FileHandle fileHandle;
        for (String zoneFile : zone.getZoneFiles()) {
            fileHandle = handleResolver.resolve(zoneFile);
            if (fileHandle.exists()) fileHandle.delete();
        }
    }

    /**
     * Also drops what a failed load left loaded or still queued; the file that failed is in
     * neither and is skipped.
     */
    public void unloadTerrain(Zone zone) {
        AssetManager assetManager = getAssetManagerForZone(zone);
        for (String zoneFile : zone.getZoneFiles()) {
            if (assetManager.contains(zoneFile)) assetManager.unload(zoneFile);
        }
    }

    /**
     * Expects loadTerrain's files to be loaded in the same manager. Tile images are placed by
     * name: after splitting on underscores, the third field is the row and the fourth, up to its
     * dot, is the column. So zone_nm_3_4.jpg goes to normalMaps[3][4]; names containing _nm_ are
     * normal maps and names containing _map_ are mountain maps.
     */
    public Terrain getTerrain(Zone zone) {
        AssetManager assetManager = getAssetManagerForZone(zone);
        // Sized from the zone's tile grid, so every row and column in the file names must be below
        // these counts.
        final Texture[][] normalMaps = new Texture[zone.getTileRows()][zone.getTileCols()];
        final Texture[][] mountainMaps = new Texture[zone.getTileRows()][zone.getTileCols()];
        Terrain terrain = null;
        Raster raster = null;

        for (String zoneFile : zone.getZoneFiles()) {
            if (zoneFile.endsWith("obj.pal")) {
                terrain = assetManager.get(zoneFile, Terrain.class);
            } else if (zoneFile.endsWith("raster.pal")) {
                raster = assetManager.get(zoneFile, Raster.class);
            } else if (zoneFile.endsWith(".jpg")) {
                String[] fields = zoneFile.split("_");
                int y = Integer.parseInt(fields[2]);
                int x = Integer.parseInt(fields[3].split("\\.")[0]);
                if (zoneFile.contains("_nm_")) {
                    normalMaps[y][x] = assetManager.get(zoneFile, Texture.class);
                } else if (zoneFile.contains("_map_")) {
                    mountainMaps[y][x] = assetManager.get(zoneFile, Texture.class);
                }
            }
        }
        terrain.setRaster(raster);
        terrain.setNormalMaps(normalMaps);
        terrain.setMountainMaps(mountainMaps);
        // Creates a new white texture on every call.
        terrain.setPlainTexture(getColorTextureRegion(Color.WHITE).getTexture());
        return terrain;
    }

    /**
     * True when the zone is complete in either storage; a zone split across both counts as
     * missing.
     */
    public boolean zoneFilesExists(Zone zone) {
        return (zoneFilesExists(zone, true) || zoneFilesExists(zone, false));
    }

    private AssetManager getAssetManagerForZone(Zone zone) {
        // Bundled data wins when both storages hold the zone.
        if (zoneFilesExists(zone, true)) {
            return this;
        } else if (zoneFilesExists(zone, false)) {
            return localAssets;
        } else {
            throw new MissingResourceException("Missing data for zone " + zone.getDisplayName(), Zone.class.getName(), zone.getName());
        }
    }

    /**
     * A zone with no files counts as present.
     */
    private boolean zoneFilesExists(Zone zone, boolean useInternal) {
        for (String zoneFile : zone.getZoneFiles()) {
            FileHandle fileHandle = useInternal ? Gdx.files.internal(zoneFile) : Gdx.files.local(zoneFile);
            if (!fileHandle.exists()) return false;
        }
        return true;
    }

    /**
     * Extracts the stream into the local directory path, creating it if needed, and returns false
     * on any IOException; files written before the failure stay on disk.
     */
    public boolean unzipZoneFiles(InputStream inputStream, String path) {
        try {
            ZipInputStream zIn = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry entry;
            final int BUFFER = 8192;
            int count;
            byte data[];
            data = new byte[BUFFER];

            FileOutputStream fileOutputStream;
            FileHandle root = Gdx.files.local(path);
            if (!root.exists()) root.mkdirs();
            // The trailing separator makes the prefix check below match only paths inside the
            // directory, not a sibling such as zones2 next to zones.
            String rootPath = root.file().getCanonicalPath() + File.separator;

            while ((entry = zIn.getNextEntry()) != null) {
                FileHandle fileHandle = root.child(entry.getName());

                // skip entries that would be written outside the target directory
                if (!fileHandle.file().getCanonicalPath().startsWith(rootPath)) continue;

                // Directory entries create nothing, so a file in a subfolder needs that folder to
                // exist already, or the write throws and the method returns false.
                if (!entry.isDirectory()) {
                        /* if the entry is a file, extract it */
                    fileOutputStream = new FileOutputStream(fileHandle.file());
                    try {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so each file gets only its own bytes.
                        while ((count = zIn.read(data)) != -1) {
                            fileOutputStream.write(data, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }
        } catch (IOException ioe) {
            return false;
        }
        return true;
    }

    public String readFromTextFile(String path) {
        FileHandle fileHandle = Gdx.files.local(path);
        return fileHandle.exists() ? fileHandle.readString() : null;
    }

    public void saveToTextFile(String path, String contents) {
        // Passing false replaces any existing contents.
        Gdx.files.local(path).writeString(contents, false);
    }

    /**
     * Downloaded zones load through localAssets, so its errors go to the same listener.
     */
    @Override
    public synchronized void setErrorListener(AssetErrorListener listener) {
        super.setErrorListener(listener);
        localAssets.setErrorListener(listener);
    }

    @Override
    public boolean update() {
        // Short-circuits: localAssets only advances once the bundled queue is done, and the result
        // is true only when both have finished.
        return super.update() && localAssets.update();
    }
}
