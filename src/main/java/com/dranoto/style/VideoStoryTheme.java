/*
 * Holds the resources and timing settings of one video theme, read from a theme folder. Suffix
 * scans collect the .mv file name, the collage, panorama and title XML paths, font paths and image
 * paths. A style.properties file in the same folder supplies the music, genre, auto-use flag, bar
 * length, bar multiple for each media type, an extra music list and a date format.
 * getDurationMsForMediaType combines the bar length with the multiples to give how long each media
 * type is shown. Values the folder doesn't set keep their defaults: null strings, a null extra
 * music list, 2 seconds per bar, multiples of 1, and useInAuto false.
 */
package com.dranoto.style;

import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VideoStoryTheme {

    private String genre;
    private String themeFileName;
    private String themeDirectoryPath;
    private String creditsDirectoryPath;
    private String themeMusicPath;
    /**
     * Lists filled by createFromFolder hold absolute paths, except extraMusicList. That one holds
     * the raw names from the "list" property and stays null when that key is absent.
     */
    private List<String> extraMusicList, panoramaFileList, resourceFileList, collageFileList;
    private List<String> titleFileList, fontFileList;
    /**
     * Seconds per bar, which is 2 unless style.properties sets bar.duration.
     */
    private double barDurationSec = 2;
    private String dateFormat;
    private boolean useInAuto = false;

    /**
     * Number of bars for each media type. The constructor seeds IMAGE, VIDEO and COLLAGE with 1,
     * and the bar.multiple.image, .video and .collage properties override them.
     */
    private Map<MediaDescriptorDatabase.MediaType, Integer> barMultipleMap = new HashMap<>();

    public VideoStoryTheme() {
        barMultipleMap.put(MediaDescriptorDatabase.MediaType.IMAGE, 1);
        barMultipleMap.put(MediaDescriptorDatabase.MediaType.VIDEO, 1);
        barMultipleMap.put(MediaDescriptorDatabase.MediaType.COLLAGE, 1);

    }

    public String getThemeFileName() {
        return themeFileName;
    }

    public VideoStoryTheme setThemeFileName(String themeFileName) {
        this.themeFileName = themeFileName;
        return this;
    }

    public String getThemeDirectoryPath() {
        return themeDirectoryPath;
    }

    public VideoStoryTheme setThemeDirectoryPath(String themeDirectoryPath) {
        this.themeDirectoryPath = themeDirectoryPath;
        return this;
    }

    public String getCreditsDirectoryPath() {
        return creditsDirectoryPath;
    }

    public VideoStoryTheme setCreditsDirectoryPath(String creditsDirectoryPath) {
        this.creditsDirectoryPath = creditsDirectoryPath;
        return this;
    }

    /**
     * Wraps the index around the list, so with three collage files, index 5 gives 5 % 3 = 2. An
     * empty list makes the modulo throw ArithmeticException. A negative index gives a negative
     * remainder and an IndexOutOfBoundsException.
     */
    public String getCollageFileNameForIndex(int index) {
        return collageFileList.get(index % collageFileList.size());
    }

    public List<String> getCollageFileList() {
        return collageFileList;
    }

    public VideoStoryTheme setCollageFileList(List<String> collageFileList) {
        this.collageFileList = collageFileList;
        return this;
    }

    public String getThemeMusicPath() {
        return themeMusicPath;
    }

    public VideoStoryTheme setThemeMusicPath(String themeMusicPath) {
        this.themeMusicPath = themeMusicPath;
        return this;
    }

    public String getGenre() {
        return genre;
    }

    public VideoStoryTheme setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Returns null only for a null path or a path that is not a directory, and a trailing slash is
     * added to the stored directory path. The font and image lists are built by appending later
     * suffix scans to the list from the first scan. This works because each scan returns a new
     * ArrayList. If style.properties is missing or unreadable, the IOException is printed and the
     * theme is returned with only the scanned files and the defaults. A malformed number in
     * bar.duration or in a bar.multiple key throws NumberFormatException, which this method does
     * not catch.
     */
    public static VideoStoryTheme createFromFolder(String folderPath) {
        if (folderPath == null) return null;
        File folder = new File(folderPath);
        if (!folder.isDirectory()) return null;
        VideoStoryTheme videoStoryTheme = new VideoStoryTheme();
        videoStoryTheme.setThemeDirectoryPath(folderPath + "/");
        // When several .mv files exist, the first one returned by listFiles is kept, and listFiles
        // promises no particular order.
        videoStoryTheme.setThemeFileName(getFileNameEndsWith(folderPath, ".mv"));
        videoStoryTheme.setCollageFileList(getFilePathListEndsWith(folderPath, ".collage.xml"));
        videoStoryTheme.setPanoramaFileList(getFilePathListEndsWith(folderPath, ".panorama.xml"));
        videoStoryTheme.setTitleFileList(getFilePathListEndsWith(folderPath, ".title.xml"));
        videoStoryTheme.setFontFileList(getFilePathListEndsWith(folderPath, ".otf"));
        videoStoryTheme.getFontFileList().addAll(getFilePathListEndsWith(folderPath, ".ttf"));
        videoStoryTheme.getFontFileList().addAll(getFilePathListEndsWith(folderPath, ".ttc"));
        videoStoryTheme.setResourceFileList(getFilePathListEndsWith(folderPath, ".png"));
        videoStoryTheme.getResourceFileList().addAll(getFilePathListEndsWith(folderPath, ".jpg"));
        FileReader in = null;
        try {
            Properties prop = new Properties();
            in = new FileReader(new File(folderPath, "style.properties"));
            prop.load(in);
            String themeMusicPath = prop.getProperty("music");
            if (themeMusicPath != null) {
                videoStoryTheme.setThemeMusicPath(themeMusicPath);
            }
            String genre = prop.getProperty("genre");
            if (genre != null) {
                videoStoryTheme.setGenre(genre);
            }
            String useInAuto = prop.getProperty("use.in.auto");
            if (useInAuto != null) {
                // Any value other than "true", in any letter case, sets the flag to false; "yes"
                // is one example.
                videoStoryTheme.setUseInAuto(useInAuto.toLowerCase().equals("true"));
            }
            String barDurationSecStr = prop.getProperty("bar.duration");
            if (barDurationSecStr != null) {
                // The value is parsed as a float, so "1.5" gives 1.5 seconds per bar.
                videoStoryTheme.setBarDurationSec(Float.valueOf(barDurationSecStr));
            }
            String multipleStr = prop.getProperty("bar.multiple.image");
            if (multipleStr != null) {
                videoStoryTheme.getBarMultipleMap().put(MediaDescriptorDatabase.MediaType.IMAGE, Integer.valueOf(multipleStr));
            }
            multipleStr = prop.getProperty("bar.multiple.video");
            if (multipleStr != null) {
                videoStoryTheme.getBarMultipleMap().put(MediaDescriptorDatabase.MediaType.VIDEO, Integer.valueOf(multipleStr));
            }
            multipleStr = prop.getProperty("bar.multiple.collage");
            if (multipleStr != null) {
                videoStoryTheme.getBarMultipleMap().put(MediaDescriptorDatabase.MediaType.COLLAGE, Integer.valueOf(multipleStr));
            }
            String musicListStr = prop.getProperty("list");
            if (musicListStr != null) {
                videoStoryTheme.setExtraMusicList(getFileNamesFromCommaSeparatedString(musicListStr));
            }
            String dateFormat = prop.getProperty("format.date");
            if (dateFormat != null) {
                videoStoryTheme.setDateFormat(dateFormat);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the reader whether or not loading failed.
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return videoStoryTheme;
    }

    /**
     * Returns the first absolute path with the suffix, or null when nothing matches or the
     * directory can't be listed.
     */
    public static String getFilePathEndsWith(String directoryPath, final String ending) {
        List<String> fileList = getFilePathListEndsWith(directoryPath, ending);
        if (fileList == null || fileList.isEmpty()) return null;
        else return fileList.get(0);
    }

    /**
     * The suffix match is case-sensitive, so ".PNG" files are not picked up by ".png". A missing
     * or unreadable directory makes listFiles return null, which yields an empty list rather than
     * null.
     */
    public static List<String> getFilePathListEndsWith(String directoryPath, final String ending) {
        List<String> filePathList = new ArrayList<>();
        File directory = new File(directoryPath);
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(ending);
            }
        });
        if (files != null) {
            for (File file : files) {
                filePathList.add(file.getAbsolutePath());
            }
        }

        return filePathList;
    }

    /**
     * Works like getFilePathEndsWith but returns the bare file name, such as "x.mv", instead of
     * the path.
     */
    public static String getFileNameEndsWith(String directoryPath, final String ending) {
        List<String> fileList = getFileNameListEndsWith(directoryPath, ending);
        if (fileList == null || fileList.isEmpty()) return null;
        else return fileList.get(0);
    }

    private static List<String> getFileNameListEndsWith(String directoryPath, final String ending) {
        List<String> fileNameList = new ArrayList<>();
        File directory = new File(directoryPath);
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(ending);
            }
        });
        if (files != null) {
            for (File file : files) {
                fileNameList.add(file.getName());
            }
        }

        return fileNameList;
    }

    /**
     * Splits on every comma without trimming, so "a.mp3, b.mp3" keeps the leading space in "
     * b.mp3". String.split drops trailing empty parts, so "a.mp3," gives one name. Without a
     * comma, the whole string is the only entry.
     */
    private static List<String> getFileNamesFromCommaSeparatedString(String commaSeparatedNames) {
        List<String> fileNameList = new ArrayList<>();
        String[] fileNames;
        if (commaSeparatedNames.contains(",")) {
            fileNames = commaSeparatedNames.split(",");
        } else {
            fileNames = new String[]{commaSeparatedNames};
        }
        for (String fileName : fileNames) {
            fileNameList.add(fileName);
        }
        return fileNameList;
    }


    public List<String> getPanoramaFileList() {
        return panoramaFileList;
    }

    public VideoStoryTheme setPanoramaFileList(List<String> panoramaFileList) {
        this.panoramaFileList = panoramaFileList;
        return this;
    }

    public List<String> getResourceFileList() {
        return resourceFileList;
    }

    public VideoStoryTheme setResourceFileList(List<String> resourceFileList) {
        this.resourceFileList = resourceFileList;
        return this;
    }

    public float getBarDurationSec() {
        return Double.valueOf(barDurationSec).floatValue();
    }

    public VideoStoryTheme setBarDurationSec(float barDurationSec) {
        this.barDurationSec = barDurationSec;
        return this;
    }

    public Map<MediaDescriptorDatabase.MediaType, Integer> getBarMultipleMap() {
        return barMultipleMap;
    }

    /**
     * Multiplies seconds per bar by the type's bar multiple and by 1000. With 2 seconds per bar
     * and bar.multiple.video=3, VIDEO gives 6000 ms. A media type with no entry in the map unboxes
     * null and throws NullPointerException.
     */
    public float getDurationMsForMediaType(MediaDescriptorDatabase.MediaType mediaType) {
        return Double.valueOf(barDurationSec).floatValue() * barMultipleMap.get(mediaType) * 1000;
    }

    public void setUseInAuto(boolean useInAuto) {
        this.useInAuto = useInAuto;
    }

    public boolean isUseInAuto() {
        return useInAuto;
    }

    public List<String> getTitleFileList() {
        return titleFileList;
    }

    public VideoStoryTheme setTitleFileList(List<String> titleFileList) {
        this.titleFileList = titleFileList;
        return this;
    }

    /**
     * Returns the list the theme holds, so callers' changes affect the theme. createFromFolder
     * relies on this to append the .ttf and .ttc paths.
     */
    public List<String> getFontFileList() {
        return fontFileList;
    }

    public VideoStoryTheme setFontFileList(List<String> fontFileList) {
        this.fontFileList = fontFileList;
        return this;
    }

    public List<String> getExtraMusicList() {
        return extraMusicList;
    }

    public VideoStoryTheme setExtraMusicList(List<String> extraMusicList) {
        this.extraMusicList = extraMusicList;
        return this;
    }

    public boolean hasDateFormat() {
        return dateFormat != null;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public VideoStoryTheme setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }
}
