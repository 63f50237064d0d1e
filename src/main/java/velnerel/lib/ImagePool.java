/*
 * Keeps decoded Image objects in an array keyed by an int built from a bank or chunk-file name
 * plus an image id, and loads misses from chunk files through an MSR reader. New entries are
 * appended unsorted and set bSortRequired. Once the array holds eight or more items, Search sorts
 * it in descending key order and then binary-searches it. Removals shift later items left, which
 * keeps that order. Each read through CacheItem.getImage bumps a use counter, and releaseSomeImage
 * uses it to evict the least-used entry and recycle its bitmap.
 */
package velnerel.lib;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImagePool {

    static int INITIAL_SIZE = 50;
    /**
     * Slots 0 to nCacheSize-1 hold entries; the slots after them are null.
     */
    CacheItem[] imgCache = new CacheItem[INITIAL_SIZE];
    int nCacheSize = 0;
    /**
     * Set on every append and cleared only by Search after it sorts, so many appends cost a single
     * sort.
     */
    boolean bSortRequired = false;
	public MSR msr;
    /**
     * Maps a bank index to the chunk file name opened by the bank-based loaders; it is read
     * without a null check, so it must be assigned before any of them runs.
     */
    public String[] strMSR;
    
    public ImagePool(MSR _msr) {
    	msr = _msr;
    }

    public ImagePool() {
    	msr = new MSR();
    }
    
    class CacheItem {

        private Image image;
        public int dwKey;
        /**
         * Raised on each getImage; releaseSomeImage picks the entry with the lowest count.
         */
        int nUsed;

        CacheItem(int _dwKey, Image _image) {
            image = _image;
            dwKey = _dwKey;
            nUsed = 0;
        }

        Image getImage() {
            nUsed++;
            return image;
        }
    };

    void addElement(CacheItem item) {
      // Grows by 50 slots when one free slot is left: with the initial 50 slots, the append that
      // finds 49 used grows the array to 99.
      if (nCacheSize==imgCache.length-1) {
          CacheItem[] newCache = new CacheItem[nCacheSize + 50];
          System.arraycopy(imgCache, 0, newCache, 0, nCacheSize);
          imgCache = newCache;
      }
      imgCache[nCacheSize++] = item;
    }

    public void releaseImage(int bank,int id) {
       // Builds the same key as prepareImages: bank 2, id 5 gives 0x20000 | 5 = 0x20005.
       bank <<= 16;
       int index = Search(bank | id);
       if (index >= 0) removeElementAt(index);
    }

    void removeElementAt(int index) {
      imgCache[index].image.bmp.recycle();
      // Shifting the tail left keeps the descending order, so removal never needs to set
      // bSortRequired.
      System.arraycopy(imgCache, index+1, imgCache, index, imgCache.length-index-1);
      imgCache[--nCacheSize] = null;
    }

    // Sorts the cache by key in descending order.
    private void qksort(int lo0, int hi0) {

        // Called only from Search, and only when the cache holds at least eight items.
        int lo = lo0;
        int hi = hi0;
        if (lo >= hi) {
            return;
        }

        // Arbitrarily establishing partition element as the midpoint of the array.
        int partition = imgCache[(lo + hi) >> 1].dwKey;
        // elements greater than the partition element are gathered in front of ix
        int ix = lo;

        // loop through the array until indices cross
        while (lo <= hi) {
            // skip elements from the right that are smaller than
            // the partition element.
            if (imgCache[hi].dwKey < partition) {
                --hi;
                continue;
            }

            // Swap the elements
            CacheItem t = imgCache[lo];
            imgCache[lo] = imgCache[hi];
            imgCache[hi] = t;

            // After the swap, a key larger than the pivot is moved into the front block ending at
            // ix; equal keys stay between ix and lo.
            if (imgCache[lo].dwKey > partition)
                swap(ix++,lo);
            lo++;
        }
        // sort the elements greater than the partition element.
        qksort(lo0, ix-1);

        // sort the elements smaller than the partition element.
        qksort(hi+1, hi0);
    }

    private void swap(int a,int b) {
    	 CacheItem t = imgCache[a];
    	 imgCache[a] = imgCache[b];
    	 imgCache[b] = t;
    }

    public int Search(int key) {
        int left, center, right;

        // Below eight entries a linear scan is used, so the array may stay unsorted.
        if (nCacheSize < 8) {
            for (int i = 0; i < nCacheSize; i++) {
                if (imgCache[i].dwKey == key) {
                    return i;
                }
            }
            return -1;
        }

        if (bSortRequired) {
        	qksort(0,nCacheSize-1);
            bSortRequired = false;
        }

        left = 0;
        right = nCacheSize - 1;
        do {
        	center = (right + left) >> 1;
            if (imgCache[center].dwKey == key) {
                return center;
            }
            // Keys run in descending order, so a middle key smaller than the target means the
            // target lies to the left.
            if (imgCache[center].dwKey < key) {
                right = center - 1;
            } else {
                left = center + 1;
            }
        } while (left <= right);
        return -1;
    }

    boolean releaseSomeImage() {
        if (nCacheSize == 0) {
            return false;
        }

        // Image lru
        int n,index, used = 0xffff;
        // Starts from 0xffff and compares strictly, so the first entry with the lowest count below
        // that value wins ties.
        for (index = -1, n = 0; n < nCacheSize; n++) {
        	CacheItem item = imgCache[n];

            if (used > item.nUsed) {
                index = n;
                used = item.nUsed;
            }
        }
        if (index >= 0) {
            removeElementAt(index);
            System.gc();
        }
        // Returns true whenever the cache was non-empty, even if no entry qualified for removal.
        return true;
    }

    protected Image loadImage(MSR msr, int id, int key) {
        // With a null msr the id goes to Image.createImage instead of a chunk file; prepareImages
        // uses this for bank -1.
        Image img = (msr == null) ? Image.createImage(id) : msr.loadChunkImage(id);

        addElement(new CacheItem(key, img));
        bSortRequired = true;
        return img;
    }

    public synchronized void storeImage(int key, Image img) {
        int n = Search(key);
        if (n < 0) {
            addElement(new CacheItem(key, img));
            bSortRequired = true;
        } else {
            // An existing key keeps its slot and use count; only the image reference is replaced.
            imgCache[n].image = img;
        }
    }

    public void release(int key) {
    	int n = Search(key);
    	if (n>=0) {
    		removeElementAt(n);	
    	}
    }
    
    public void releaseAllImage() {
        msr.closeChunkFile();
    	for (int n=0;n<nCacheSize;n++) {
            if (imgCache[n] != null) {
                if (imgCache[n].image != null) {
                    if (imgCache[n].image.bmp != null) {
                        imgCache[n].image.bmp.recycle();
                        imgCache[n].image.bmp = null;
                    }
                }
                imgCache[n] = null;
            }
        }
        nCacheSize = 0;
        System.gc();
    }

    public void closeMSR() {
        msr.closeChunkFile();
        System.gc();
    }
    
    boolean drawCachedImage(Graphics g, int key, float x0, float y0, int flag) {
        int n = Search(key);
        if (n >= 0) {
            // getImage raises the use count, so images that are drawn often stay out of
            // releaseSomeImage's choice.
            g.drawImage(imgCache[n].getImage(), x0, y0, flag);
            return true;
        }
        return false;
    }

    boolean drawCachedImage(Graphics g, int key, float x0, float y0, float w, float h, int flag) {
        int n = Search(key);

        if (n >= 0) {
            Image img = imgCache[n].getImage();
            img.forceSize(w, h);
            g.drawImage(img, x0, y0, flag);
            return true;
        }
        return false;
    }
    
     public Image loadCachedImage(int key) {
      int n = Search(key);
      return n>=0 && imgCache[n]!=null ?  imgCache[n].getImage():null;
     }

    public Image getCache(int n) {
        return n>=0 && imgCache[n] != null ? imgCache[n].getImage() : null;
    }
    // 이미지를 찾아서 없으면 파일을 열어서 로딩해온다.

    public Image prepareImages(int bank, int id) {
        // Bank fills the high 16 bits and id the low 16, so ids must fit in 16 bits for keys to
        // stay distinct; bank -1 gives 0xFFFF0000 | id.
        int key = (bank << 16) | id;
        Image img = loadCachedImage(key);
        if (img == null) {
            if (bank == -1) {
             img = loadImage(null, id, key);
            } else {
                msr.openChunkFile(strMSR[bank]);
                img = loadImage(msr, id, key);
            }
        }
        return img;
    }

    public Image prepareImages(String str, int id) {
        // Only the low 16 bits of the name's hashCode survive the shift, and those bits alone
        // separate one file's keys from another's.
        int key = (str.hashCode() << 16) | id;
        Image img = loadCachedImage(key);
        if (img == null) {
            msr.openChunkFile(str);
            img = loadImage(msr, id, key);
        }
        return img;
    }

    // buffer관리가 되지 않는 이미지를 읽는다. (stand alone)
    public Image prepareNonDisposableImage(String str, int id) {
        // Opens and decodes on each call, so the Image is never cached or counted for eviction,
        // and releaseAllImage does not recycle it.
        msr.openChunkFile(str);
        Image img = msr.loadChunkImage(id);
        return img;
    }

    public Image prepareNonDisposableImage(int bank, int id) {
        msr.openChunkFile(strMSR[bank]);
        Image img = msr.loadChunkImage(id);
        return img;
    }
    
    public Drawable loadImageAsDrawable(int bank, int id) {
    	// A hit is reused, but a miss is not added to the cache, so a second call loads it again.
    	Image img = loadCachedImage((bank << 16) | id);
    	if (img==null){
    		msr.openChunkFile(strMSR[bank]);
    		img = msr.loadChunkImage(id);
    	}
    	BitmapDrawable bd = new BitmapDrawable(img.bmp);
    	return bd;
    }
    
    public Drawable loadImageAsDrawable(String str,int id) {
    	Image img = loadCachedImage((str.hashCode() << 16) | id);
    	if (img==null){
    		msr.openChunkFile(str);
    		img = msr.loadChunkImage(id);
    	}
    	BitmapDrawable bd = new BitmapDrawable(img.bmp);
    	return bd;
    }
    
    public void drawGeneralImage(Graphics g, int bank, int id, float x0, float y0, int flag) {
        int key = (bank << 16) | id;
        // On a miss loadImage caches the image before drawing, so later calls hit the cache.
        if (!drawCachedImage(g, key, x0, y0, flag)) {
            msr.openChunkFile(strMSR[bank]);
            g.drawImage(loadImage(msr, id, key), x0, y0, flag);
        }
    }

    public void drawGeneralImage(Graphics g, int bank, int id, float x0, float y0, float w, float h, int flag) {
        int key = (bank << 16) | id;
        if (!drawCachedImage(g, key, x0, y0, w, h, flag)) {
            msr.openChunkFile(strMSR[bank]);
            Image img = loadImage(msr, id, key);
            img.forceSize(w, h);
            g.drawImage(img, x0, y0, flag);
        }
    }

    public void drawGeneralImage(Graphics g, String str, int id, float x0, float y0, int flag) {
        int key = (str.hashCode() << 16) | id;
        if (!drawCachedImage(g, key, x0, y0, flag)) {
            msr.openChunkFile(str);
            g.drawImage(loadImage(msr, id, key), x0, y0, flag);
        }
    }

    public void drawGeneralImage(Graphics g, String str, int id, float x0, float y0, float w, float h, int flag) {
        int key = (str.hashCode() << 16) | id;
        if (!drawCachedImage(g, key, x0, y0, w, h, flag)) {
            msr.openChunkFile(str);
            Image img = loadImage(msr, id, key);
            img.forceSize(w, h);
            g.drawImage(img, x0, y0, flag);
        }
    }
}
