package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A repository entry: Path is its folder, PathFisico its own path, entries its children.
 */
public class FsEntry {
    public long Id;
    public String Nome, Path, PathFisico;
    private final List<FsEntry> entries = new ArrayList<>();

    public String getPath() {
        return Path;
    }

    public String getPathFisico() {
        return PathFisico;
    }

    public List<FsEntry> getEntries() {
        return entries;
    }
}
