package com.teldefen.project_func.struct;

/**
 * size is expressed in unit. _TheSize holds the byte count as a float.
 */
public class StorageSize {
    public String unit; // B, KB, MB or GB
    public float size;
    public float _TheSize; // the raw size
}
