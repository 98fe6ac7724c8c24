package com.bribetix.mobile.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChunkStoreTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final byte[] asset = new byte[300];
  private int reads;
  private final ChunkStore.Source source = (start, length) -> {
    reads++;
    return Arrays.copyOfRange(asset, (int) start, (int) start + length);
  };

  private List<ChunkStore.Block> blocks() {
    // A fixed seed gives the same bytes on every run.
    new Random(7).nextBytes(asset);
    return List.of(block(0, 100), block(100, 100), block(200, 100));
  }

  private ChunkStore.Block block(int start, int length) {
    return new ChunkStore.Block(start, length, ChunkStore.digest(Arrays.copyOfRange(asset, start, start + length)));
  }

  @Test public void rangesCrossBlocksAndStopAtTheAssetsEnd() throws IOException {
    ChunkStore store = new ChunkStore(folder.getRoot());
    List<ChunkStore.Block> blocks = blocks();
    // Last is inclusive: 90 to 210 is 121 bytes across all three blocks, and 250 to 299 ends on
    // the asset's last byte; 300 lies past it and throws.
    assertArrayEquals(Arrays.copyOfRange(asset, 90, 211), store.range(blocks, 90, 210, source).readAllBytes());
    assertArrayEquals(Arrays.copyOfRange(asset, 250, 300), store.range(blocks, 250, 299, source).readAllBytes());
    assertThrows(IOException.class, () -> store.range(blocks, 250, 300, source));
  }

  @Test public void aCorruptCachedBlockIsFetchedAgain() throws IOException {
    ChunkStore store = new ChunkStore(folder.getRoot());
    ChunkStore.Block first = blocks().get(0);
    store.block(first, source);
    // The second call is served from the cache, so the source is read once.
    store.block(first, source);
    assertEquals(1, reads);
    // The cached file, named by the block's hash, is overwritten with zeros; a fresh store with
    // nothing in memory must reject it and fetch the block again.
    Files.write(new File(folder.getRoot(), first.hash).toPath(), new byte[100]);
    assertArrayEquals(Arrays.copyOf(asset, 100), new ChunkStore(folder.getRoot()).block(first, source));
    assertEquals(2, reads);
    // A block whose hash matches no bytes the source gives throws.
    assertThrows(IOException.class, () -> store.block(new ChunkStore.Block(0, 100, ChunkStore.digest(new byte[1])), source));
  }

  @Test public void cleanKeepsListedAndRecentFiles() throws IOException {
    ChunkStore store = new ChunkStore(folder.getRoot());
    File old = folder.newFile("old");
    File listed = folder.newFile("listed");
    File recent = folder.newFile("recent");
    // Only the file that is both old and unlisted goes; listing keeps an old file, and a new file
    // stays unlisted.
    long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
    old.setLastModified(eightDaysAgo);
    listed.setLastModified(eightDaysAgo);
    store.clean(Set.of("listed"));
    assertFalse(old.exists());
    assertTrue(listed.exists());
    assertTrue(recent.exists());
  }

  @Test public void portalRangesMustMatchWhatWasAsked() throws Exception {
    try (StandIn portal = StandIn.portal(1, 1, "set-a")) {
      byte[] spr = PortalStandIn.make("set-a", 0);
      assertArrayEquals(Arrays.copyOfRange(spr, 1000, 1500), PilotNetwork.range("/things/set-a/Tibia.spr", 300_000, 1000, 500));
      // The caller passes the size it expects; set-a's Tibia.spr is 300000 bytes here, so 299999
      // is refused, and a 100-byte range of the 600-byte Tibia.otfi is refused too.
      assertThrows(IOException.class, () -> PilotNetwork.range("/things/set-a/Tibia.spr", 299_999, 1000, 500));
      assertEquals(600, PilotNetwork.range("/things/set-a/Tibia.otfi", 600, 0, 600).length);
      assertThrows(IOException.class, () -> PilotNetwork.range("/things/set-a/Tibia.otfi", 600, 0, 100));
    }
  }
}
