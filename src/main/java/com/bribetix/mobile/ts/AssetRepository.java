/*
 * The game's graphics on the device. Each asset set has three files, split on the portal into
 * blocks of at most ChunkStore.MAX_BLOCK bytes, listed with their SHA-256 in the set's index. The
 * index is fetched once and kept beside the block cache; blocks are fetched through ChunkStore,
 * which checks and caches them. response serves the page's requests from the blocks, and
 * downloadAll fetches every block of a set ahead of time.
 */
package com.bribetix.mobile.ts;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AssetRepository {
  interface Progress {
    /** Returns false to halt the download. */
    boolean report(long downloaded, long total);
  }

  static final String[] FILES = {"Tibia.spr", "Tibia.dat", "Tibia.otfi"};
  private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,15})-([0-9]{1,15})");

  /** One file of a set: its size and its blocks, in order and contiguous. */
  private static final class Asset {
    final String path;
    final long size;
    final List<ChunkStore.Block> blocks = new ArrayList<>();

    Asset(String path, long size) {
      this.path = path;
      this.size = size;
    }

    ChunkStore.Source source() {
      return (start, length) -> PilotNetwork.range(path, size, start, length);
    }
  }

  private final ChunkStore store;
  private final File indexes;
  private final Map<String, Map<String, Asset>> sets = new ConcurrentHashMap<>();

  AssetRepository(File root) throws IOException {
    store = new ChunkStore(new File(root, "things"));
    indexes = new File(root, "things-index");
    if (!indexes.isDirectory() && !indexes.mkdirs()) throw new IOException("Asset storage unavailable");
  }

  private Map<String, Asset> index(String set) throws IOException {
    Map<String, Asset> known = sets.get(set);
    if (known != null) return known;
    File saved = new File(indexes, set + ".json");
    boolean kept = saved.isFile();
    try {
      JSONObject data = kept
          ? new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8))
          : PilotNetwork.json("/things/" + set + "/index.json", 1024 * 1024);
      Map<String, Asset> files = parse(set, data);
      if (!kept) Files.write(saved.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
      sets.put(set, files);
      return files;
    } catch (JSONException | IllegalArgumentException invalid) {
      throw new IOException("Invalid asset index", invalid);
    }
  }

  private static Map<String, Asset> parse(String set, JSONObject data) throws JSONException {
    JSONObject listed = data.getJSONObject("files");
    Map<String, Asset> files = new HashMap<>();
    for (String name : FILES) {
      JSONObject file = listed.getJSONObject(name);
      Asset asset = new Asset("/things/" + set + "/" + name, file.getLong("size"));
      JSONArray blocks = file.getJSONArray("blocks");
      long next = 0;
      for (int i = 0; i < blocks.length(); i++) {
        JSONObject block = blocks.getJSONObject(i);
        ChunkStore.Block entry = new ChunkStore.Block(block.getLong("start"), block.getInt("length"),
            block.getString("sha256"));
        if (entry.start != next) throw new JSONException("Blocks are not contiguous");
        next += entry.length;
        asset.blocks.add(entry);
      }
      if (next != asset.size || asset.blocks.isEmpty()) throw new JSONException("Blocks do not cover the file");
      files.put(name, asset);
    }
    return files;
  }

  /**
   * A range "bytes=first-last" answers 206 with its Content-Range, no range the whole file; HEAD
   * gets the same headers without a body.
   */
  WebResourceResponse response(String set, String file, String method, String range) throws IOException {
    Asset asset = index(set).get(file);
    if (asset == null) throw new IOException("Unknown asset");
    long first = 0;
    long last = asset.size - 1;
    if (range != null) {
      Matcher match = RANGE.matcher(range);
      if (!match.matches()) throw new IOException("Invalid asset range");
      first = Long.parseLong(match.group(1));
      last = Long.parseLong(match.group(2));
      if (first > last || last >= asset.size) throw new IOException("Range exceeds asset");
    }
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("Accept-Ranges", "bytes");
    headers.put("Content-Length", Long.toString(last - first + 1));
    if (range != null) headers.put("Content-Range", "bytes " + first + "-" + last + "/" + asset.size);
    InputStream body = "HEAD".equals(method) ? new ByteArrayInputStream(new byte[0])
        : store.range(asset.blocks, first, last, asset.source());
    return new WebResourceResponse("application/octet-stream", null, range != null ? 206 : 200,
        range != null ? "Partial Content" : "OK", headers, body);
  }

  /** Fetches every block of the set; true once all are on the device, false when halted. */
  boolean downloadAll(String set, Progress progress) throws IOException {
    Map<String, Asset> files = index(set);
    long total = 0;
    for (Asset asset : files.values()) total += asset.size;
    long downloaded = 0;
    Set<String> keep = new HashSet<>();
    for (String name : FILES) {
      Asset asset = files.get(name);
      for (ChunkStore.Block block : asset.blocks) {
        store.block(block, asset.source());
        keep.add(block.hash);
        downloaded += block.length;
        if (!progress.report(downloaded, total)) return false;
      }
    }
    store.clean(keep);
    return true;
  }
}
