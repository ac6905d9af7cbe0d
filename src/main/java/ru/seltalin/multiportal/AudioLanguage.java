/*
 * Pairs an audio track id with its language name and writes them as a JSON object.
 */
package ru.seltalin.multiportal;

public class AudioLanguage {
    public String id, name;

    public String toJson()
    {
        return "{\"index\":\""+id+"\",\"language\":\""+name+"\"}";
    }
}
