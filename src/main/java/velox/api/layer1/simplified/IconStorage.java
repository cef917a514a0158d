/*
 * Keeps icons in one append-only temp file, indexed by caller-chosen ids, and holds recently used
 * images in a weight-bounded in-memory cache keyed by file offset. Each save hashes the pixels
 * plus width, so identical icons share one block on disk, and a use count per hash tracks how many
 * ids point at it. Each remove lowers that count; at zero the block becomes dead bytes, and once
 * enough bytes are dead the live blocks are packed toward offset zero and every stored offset is
 * remapped. All public operations synchronize on the instance and reject calls after close.
 */
package velox.api.layer1.simplified;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import quickfix.RuntimeError;

import velox.api.layer1.common.DirectoryResolver;
import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;

/**
 * This class writes provided icons into a temporary file,
 *  caches them in-memory up to a certain limit chosen,
 *  and avoids storing the same icon multiple times by de-duplication.
 * This saves memory, but requires regular cleanup by client code in form of remove calls.
 */
class IconStorage implements AutoCloseable {

	/**
	 * Old icon files are looked for and deleted here before each new storage file is created.
	 */
	private static final Path TEMP_DIRECTORY = DirectoryResolver
			.getBookmapDirectoryByName("API").resolve("SimplifiedL1ImageCache");
	// 4Mb in memory (this doesn't account for JVM internals)
	private static final long MAX_INMEMORY_BUFFER = 1L << 22;
	// 0.5Mb of unused space
	static final long MIN_GC_SIZE = 1L << 19;
	// 2/3 of space unused
	static final double MIN_GC_FACTOR = 3;

	
	public static class IconInfo {
		int imageId;
		OnlineCalculatable.Marker marker;
	}
	
	/**
	 * Everything needed to rebuild a marker except the pixels, which live in the file at
	 * imageOffsetInFile; width and height give the block length.
	 */
	private static class InMemoryIconInfo {
		double markerY;
		int iconOffsetX;
		int iconOffsetY;
		public long imageOffsetInFile;
		public int imageWidth;
		public int imageHeight;
	}

	/**
	 * Equality and hashCode use only the SHA-512 digest, so two inputs with the same digest count
	 * as one image.
	 */
	private static class ImageHash {
		byte[] hash;

		public ImageHash(byte[] data) {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-512");
				hash = digest.digest(data);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(hash);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ImageHash other = (ImageHash) obj;
			return Arrays.equals(hash, other.hash);
		}
	}

	/**
	 * Keyed by the caller's id; several ids may share one imageOffsetInFile when their icons are
	 * identical.
	 */
	private Map<Integer, InMemoryIconInfo> inMemoryIconInfos = new HashMap<>();
	/**
	 * Bidirectional so save can find an existing block by hash and remove can find the hash by
	 * offset; each live block has one entry.
	 */
	private BidiMap<Long, ImageHash> hashByOffset = new DualHashBidiMap<>();
	/**
	 * Number of ids currently using each hash; an entry is dropped when its count would reach
	 * zero.
	 */
	private HashMap<ImageHash, Integer> hashUsesCount = new HashMap<>();

	private final File imagesTempFolder;
	private final File storageFile;
	private final RandomAccessFile storageRandomAccessFile;
	private FileLock storageFileLock;
	/**
	 * End of the used region; new blocks are appended here, and bytes past it are leftovers that
	 * later writes overwrite.
	 */
	private long storageRandomAccessFileNextOffset = 0;
	/**
	 * Bytes of blocks freed since the last reset, used only to decide when to compact.
	 */
	private long removedBytes = 0;

	private boolean closed = false;
	private final Cache<Long, BufferedImage> memoryCache;
	
	/**
	 * Public default: shared temp folder, old files cleaned, cached images expire 10 minutes after
	 * last access.
	 */
	public IconStorage() {
		this(TEMP_DIRECTORY, true, TimeUnit.MINUTES.toNanos(10));		
	}

	IconStorage(Path tempDirectory, boolean cleanDirectory, long expireAfterAccessNanos) {
		memoryCache = 
			CacheBuilder.newBuilder()
				.maximumWeight(MAX_INMEMORY_BUFFER)
				.weigher((k, v) -> {
					BufferedImage bufferedImage = (BufferedImage) v;
					// 4 bytes per pixel is a simplified model of RGBA
					return bufferedImage.getHeight() * bufferedImage.getWidth() * 4; 
				})
				.expireAfterAccess(expireAfterAccessNanos, TimeUnit.NANOSECONDS)
				.build();

		try {
			imagesTempFolder = tempDirectory.toFile().getAbsoluteFile();
			if (!imagesTempFolder.exists()) {
				imagesTempFolder.mkdir();
			}
			// Cleaning must come before creating our file, or it would try to lock and delete the
			// new file as well.
			if (cleanDirectory) {
				cleanOldFiles();
			}
			storageFile = File.createTempFile("icons-", null, imagesTempFolder).getAbsoluteFile();
			storageRandomAccessFile = new RandomAccessFile(storageFile, "rw");
			// The lock is held for the whole lifetime so that cleanOldFiles in another process
			// skips this file.
			storageFileLock = storageRandomAccessFile.getChannel().tryLock();
		} catch (IOException e) {
			throw new RuntimeError(e);
		}
	}

	/**
	 * Deletes every plain file in the folder whose lock this process can obtain; tryLock returns
	 * null when another program holds a lock, and throws OverlappingFileLockException when this
	 * JVM does, so such files stay.
	 */
	private void cleanOldFiles() {
		for (File file : imagesTempFolder.listFiles()) {
			File absoluteFile = file.getAbsoluteFile();
			if (absoluteFile.isFile()) {
				FileLock lock = null;
				RandomAccessFile raFile = null;
				try {
					raFile = new RandomAccessFile(absoluteFile, "rw");
					lock = raFile.getChannel().tryLock();
				} catch (OverlappingFileLockException e) {
					// it a valid lock owned by someone else
				} catch (IOException e) {
					Log.info("Failed to check lock on file " + absoluteFile, e);
				}
				try {
					// The lock is released and the handle closed before deleting, because deleting
					// an open file can fail on some platforms.
					if (lock != null && lock.isValid()) {
						lock.release();
					}
					if (raFile != null) {
						raFile.close();
					}
				} catch (IOException e) {
					Log.info("Failed to release lock on file " + absoluteFile, e);
				}
				if (lock != null) {
					absoluteFile.delete();
				}
			}
		}
	}
	
	@Override
	public synchronized void close() {
		if (!closed) {
			try {
				storageFileLock.release();
				storageRandomAccessFile.close();
				boolean deleted = storageFile.delete();
				Log.info("storageFile deletion return: " + deleted);
			} catch (IOException e) {
				throw new RuntimeException();
			}
			closed = true;
		}
	}
	
	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} catch (Throwable t) {
			Log.error("Failed to finalize", t);
		}
		super.finalize();
	}
	
	public synchronized void save(IconInfo iconInfo) {
		if (closed) {
			throw new IllegalStateException("Closed");
		}
		// Ids must be unique among stored icons; remove an id before saving it again.
		if (inMemoryIconInfos.containsKey(iconInfo.imageId)) {
			throw new IllegalArgumentException("Icon with the same ID already exists: " + iconInfo.imageId);
		}
		
		BufferedImage icon = iconInfo.marker.icon;
		
		InMemoryIconInfo inMemoryIconInfo = new InMemoryIconInfo();
		inMemoryIconInfo.markerY = iconInfo.marker.markerY;
		inMemoryIconInfo.iconOffsetX = iconInfo.marker.iconOffsetX;
		inMemoryIconInfo.iconOffsetY = iconInfo.marker.iconOffsetY;
		inMemoryIconInfo.imageWidth = iconInfo.marker.icon.getWidth();
		inMemoryIconInfo.imageHeight =  iconInfo.marker.icon.getHeight();

		byte[] imageBytes = getImageBytes(icon);
		ImageHash hash = getImageHash(imageBytes, icon.getWidth());
		// Same width and pixels give the same hash, so a repeated icon reuses the existing offset
		// instead of writing again.
		Long offset = hashByOffset.getKey(hash);
		if (offset == null) {
			// new image not stored yet
			try {
				// Appending: with nextOffset 0 and a 2x3 icon (24 bytes) the block goes at 0 and
				// nextOffset becomes 24.
				offset = storageRandomAccessFileNextOffset;
				storageRandomAccessFileNextOffset += imageBytes.length;

				storageRandomAccessFile.seek(offset);
				storageRandomAccessFile.write(imageBytes);
			} catch (IOException e) {
				throw new RuntimeException("Failed to save icon to cache", e);
			}
		    hashByOffset.put(offset, hash);
		    hashUsesCount.put(hash, 1);
		} else {
			hashUsesCount.compute(hash, (h, count) -> {
				return count + 1;
			});
		}
		inMemoryIconInfo.imageOffsetInFile = offset;
		
		// Cache is keyed by offset, so ids sharing a block share one cached image.
		memoryCache.put(offset, icon);
		
		inMemoryIconInfos.put(iconInfo.imageId, inMemoryIconInfo);
	}

	/**
	 * Packs ARGB ints in ByteBuffer's default big-endian order; a 3x2 image gives 6 ints and 24
	 * bytes, with no header, so size must come from width and height.
	 */
	private static byte[] getImageBytes(BufferedImage image) {
		int[] imageInts = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		ByteBuffer byteBuffer = ByteBuffer.allocate(imageInts.length * Integer.BYTES);
		IntBuffer intBuffer = byteBuffer.asIntBuffer();
		intBuffer.put(imageInts);
		return byteBuffer.array();
	}
	
	private static ImageHash getImageHash(byte[] imageBytes, int imageWidth) {
		// The width is hashed with the pixels, so a transposed icon with the same pixels is stored
		// apart.
		return new ImageHash(ByteBuffer.allocate(imageBytes.length + Integer.BYTES).put(imageBytes).putInt(imageWidth).array());
	}


	public synchronized IconInfo load(int imageId) {
		if (closed) {
			throw new IllegalStateException("Closed");
		}
		
		InMemoryIconInfo inMemoryIconInfo = inMemoryIconInfos.get(imageId);
		BufferedImage icon;
		try {
			// On a cache miss the block is read from disk and the result is cached under the same
			// offset.
			icon = memoryCache.get(inMemoryIconInfo.imageOffsetInFile, () -> loadFromDisk(inMemoryIconInfo));
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
		
		IconInfo iconInfo = new IconInfo();
		iconInfo.imageId = imageId;
		iconInfo.marker = new OnlineCalculatable.Marker(inMemoryIconInfo.markerY, inMemoryIconInfo.iconOffsetX, inMemoryIconInfo.iconOffsetY, icon);
		return iconInfo;
	}

	/**
	 * Reverses getImageBytes; the rebuilt image is always TYPE_INT_ARGB whatever the saved image's
	 * type, but its getRGB values match the saved ones.
	 */
	private BufferedImage loadFromDisk(InMemoryIconInfo inMemoryIconInfo) throws IOException {
		storageRandomAccessFile.seek(inMemoryIconInfo.imageOffsetInFile);
		ByteBuffer byteBuffer = ByteBuffer.allocate(getImageSizeInBytes(inMemoryIconInfo));

		storageRandomAccessFile.readFully(byteBuffer.array());
		IntBuffer asIntBuffer = byteBuffer.asIntBuffer();
		int[] imageInts = new int[inMemoryIconInfo.imageWidth * inMemoryIconInfo.imageHeight];
		asIntBuffer.get(imageInts);
		BufferedImage image = new BufferedImage(inMemoryIconInfo.imageWidth, inMemoryIconInfo.imageHeight, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, image.getWidth(), image.getHeight(), imageInts, 0, image.getWidth());
		return image;
	}

	private int getImageSizeInBytes(InMemoryIconInfo inMemoryIconInfo) {
		// a single byte per color component + alpha, no other data
		return inMemoryIconInfo.imageWidth * inMemoryIconInfo.imageHeight * Integer.BYTES;
	}

	/**
	 * Only the last id using a block frees it: with two ids on one icon the first removal just
	 * drops the count from 2 to 1.
	 */
	public synchronized void remove(int iconId) {
		if (closed) {
			throw new IllegalStateException("Closed");
		}
		InMemoryIconInfo removedInfo = inMemoryIconInfos.remove(iconId);
		ImageHash hash = hashByOffset.get(removedInfo.imageOffsetInFile);
		Integer updatedHashUses = hashUsesCount.compute(hash, (h, count) -> {
			if (count == 1) {
				return null;
			} else {
				return count - 1;
			}
		});
		
		if (updatedHashUses == null) {
			hashByOffset.remove(removedInfo.imageOffsetInFile);
			memoryCache.invalidate(removedInfo.imageOffsetInFile);
			// Freed bytes stay in the file until compaction; only the counter grows.
			removedBytes += getImageSizeInBytes(removedInfo);
			collectGarbage();
		}
	}

	private void collectGarbage() {
		// With nothing stored the whole file is free, so the write position and counters restart
		// at zero.
		if (inMemoryIconInfos.isEmpty()) {
			if (!hashByOffset.isEmpty() || !hashUsesCount.isEmpty()) {
				throw new RuntimeException("No icons in storage but size of helper structures is non-zero");
			}
			storageRandomAccessFileNextOffset = 0;
			removedBytes = 0;
			memoryCache.invalidateAll();
		}
		if (removedBytes < MIN_GC_SIZE) {
			return;
		}
		// For example 614400 removed of 819200 used gives 0.75, so packing runs; of 1024000 used
		// it gives 0.6 and returns.
		if ((double) removedBytes / storageRandomAccessFileNextOffset < 2 / MIN_GC_FACTOR) {
			return;
		}
		storageRandomAccessFileNextOffset = 0;
		removedBytes = 0;
		// Every offset is about to change, so cached entries keyed by old offsets are dropped.
		memoryCache.invalidateAll();
		Map<Long, Long> offsetMap = new HashMap<>();
		// Ascending order guarantees each destination is at or below its source, so a copy never
		// overwrites a block not yet moved.
		inMemoryIconInfos.values().stream()
			.sorted((a, b) -> Long.compare(a.imageOffsetInFile, b.imageOffsetInFile))
			.forEach(inMemoryIconInfo -> {
				// offsetMap moves a shared block once and points every id using it at the same new
				// offset.
				Long remappedOffset = offsetMap.get(inMemoryIconInfo.imageOffsetInFile);
				if (remappedOffset == null) {
					int bytesToMove = getImageSizeInBytes(inMemoryIconInfo);
					try {
						long imageOffsetInFile = inMemoryIconInfo.imageOffsetInFile;
						byte[] data = new byte[bytesToMove];
						// A block already in its packed position is not copied.
						if (storageRandomAccessFileNextOffset != imageOffsetInFile) {
							storageRandomAccessFile.seek(imageOffsetInFile);
							storageRandomAccessFile.readFully(data);
							storageRandomAccessFile.seek(storageRandomAccessFileNextOffset);
							storageRandomAccessFile.write(data);
						}

						remappedOffset = storageRandomAccessFileNextOffset;
						storageRandomAccessFileNextOffset += bytesToMove;

						// The old key is removed before the new one is put, as the bidirectional
						// map holds one key per hash.
						ImageHash hash = hashByOffset.remove(imageOffsetInFile);
						Objects.requireNonNull(hash);
						hashByOffset.put(remappedOffset, hash);

						offsetMap.put(imageOffsetInFile, remappedOffset);
					} catch (IOException e) {
						throw new RuntimeException("IO exception while packing icons", e);
					}
				}
				inMemoryIconInfo.imageOffsetInFile = remappedOffset;
			});
	}
	
	/**
	 * Rebuilds the hash and use-count maps from the file contents and checks that they, and every
	 * cached image and cache key, agree with the stored state; throws on the first mismatch.
	 */
	synchronized void runHealthCheck() throws IOException {
        HashMap<Long, ImageHash> actualHashByOffset = new HashMap<>();
        HashMap<ImageHash, Integer> actualHashUsesCount = new HashMap<>();
		ConcurrentMap<Long, BufferedImage> cacheAsMap = memoryCache.asMap();
		Set<Long> cacheOffsetsChecked = new HashSet<>();
		for (InMemoryIconInfo inMemoryIconInfo : inMemoryIconInfos.values()) {
			BufferedImage bufferedImageFromDisk = loadFromDisk(inMemoryIconInfo);
			byte[] imageBytes = getImageBytes(bufferedImageFromDisk);
			ImageHash imageHash = getImageHash(imageBytes, bufferedImageFromDisk.getWidth());
			// Ids sharing an offset must read back the same image.
			ImageHash previousHashAtOffset = actualHashByOffset.put(inMemoryIconInfo.imageOffsetInFile, imageHash);
			if (previousHashAtOffset != null && !previousHashAtOffset.equals(imageHash)) {
				throw new RuntimeException("Different hashes at the same offset");
			}
			actualHashUsesCount.compute(imageHash, (k, count) -> count == null ? 1 : count + 1);
			BufferedImage imageFromCache = cacheAsMap.get(inMemoryIconInfo.imageOffsetInFile);
			if (imageFromCache != null) {
				byte[] imageFromCacheBytes = getImageBytes(imageFromCache);
				if (!Arrays.equals(imageFromCacheBytes, imageBytes)) {
					throw new RuntimeException("Cached image does not match the image on disk");
				}
				cacheOffsetsChecked.add(inMemoryIconInfo.imageOffsetInFile);
			}
		}
		if (!cacheOffsetsChecked.equals(cacheAsMap.keySet())) {
			throw new RuntimeException("Checked offsets don't match cached offsets");
		}
		if (!hashByOffset.equals(actualHashByOffset)) {
            throw new RuntimeException("Hashes by offset don't match");
        }		
		if (!hashUsesCount.equals(actualHashUsesCount)) {
            throw new RuntimeException("Hash uses don't match");
        }
	}

	synchronized int getUniqueImagesCount() {
		return hashUsesCount.size();
	}

	synchronized int getStoredImagesCount() {
		return inMemoryIconInfos.size();
	}

	/**
	 * Length of the used region, not the physical file size, which compaction does not shrink.
	 */
	synchronized long getUsedFileSize() {
		return storageRandomAccessFileNextOffset;
	}
}
