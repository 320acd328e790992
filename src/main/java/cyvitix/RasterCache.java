package cyvitix;

import java.util.Hashtable;

/** class RasterCache is just a useful tool 
 *  to buffer access to the raster frames.
 */
 class RasterCache
{ 
  /**
   * frameKeys[i] is the string form of i and serves as the Hashtable key for frame i; an age[i] of
   * -1 marks frame i as not cached.
   */
  String[] frameKeys = null;
  int Nras=0;
  Hashtable rases;
  int[] age = null;
  int maxCache = 10; 
  int nCache = 0;
  boolean ifdiags = false;

  /**
   * The cache cannot be used after this, since age and rases are dropped.
   */
  public void sepuku()
  {
    this.empty();
    age = null;
    rases = null;
  }

  public RasterCache(int nframes, int maxCache)
  {
    int i;
    frameKeys = new String[nframes];
    age = new int[nframes];
    Nras = nframes;
    nCache = 0;
    this.maxCache = maxCache;
    for(i=0;i<nframes;i++) 
    {
      frameKeys[i] = ""+i;
      age[i] = -1;
    }
    rases = new Hashtable(nframes, .75f);
  }

  @Override
  public void finalize() 
  { this.empty();
    talk("                                                                           RasterCache snuffs");
  }

  /** @param stg = message to be delivered.
    */
  static void talk(String stg) {System.out.println(stg);}

  /**
   * Each fetch ages every cached frame by one, hit or miss; a hit resets its own age to 0. ipic
   * must lie in 0..nframes-1.
   */
  byte[] fetch(int ipic)
  { int i;
    for(i=0; i<Nras; i++) 
                         if(age[i]>=0) age[i]++;
    if( rases.containsKey(frameKeys[ipic]) ) 
    { age[ipic] = 0;
      return( (byte[]) rases.get( frameKeys[ipic] ));
    }
    else
    { if(ifdiags) talk("no frame "+ipic+" in the cache"); 
      return(null);
    }
  }

  /**
   * maxCache moves one step at a time and cannot drop below 1, so the cut loop ends only for nc of
   * at least 1.
   */
  public int adjustCacheSize(int nc)
  {
    if(ifdiags) talk(
         "adjust cache size from "
          +maxCache+" to "+nc+
          ". current size="
          +nCache);
    while(nc < maxCache)   cutCacheSize();
    while(nc > maxCache) boostCacheSize();
    if(ifdiags)
          talk("this cache now holds "
                +nCache+" byte rasters and has max size "
                +maxCache);
    return(maxCache);
  }

  private void boostCacheSize()
  { 
    // Nras stays the number of frames, the length of age and frameKeys.
    ++maxCache;
    if(ifdiags) 
      talk("max cache size boosted to "+maxCache);  
  }

  private void cutCacheSize()
  { 
    if( (--maxCache)<1 ) maxCache=1;
    while(nCache>maxCache) removeOldest();
  }

  /**
   * Evicts the frame with the largest age, and ties go to the lowest index. With nothing cached,
   * old stays -1 and nothing is removed.
   */
  private void removeOldest()
  { int i, old, ioldest;
    old=-1; ioldest=0;
    for(i=0; i<Nras; i++)
    {
     if(age[i]>old)
     {
       ioldest=i;
       old=age[i];
     }
    }
    if(old>=0)
    {
      rases.remove(frameKeys[ioldest]);
      age[ioldest]=-1;
      nCache--;
      if(ifdiags) talk(
          "uncached oldest section ="+ioldest
                +" whose age="+old
                +" nCache="+nCache);
    }
  }

  public void empty() 
  {
    while(nCache>0) removeOldest();
  }

  /**
   * A full cache evicts its oldest frame first. Adding an ipic already present replaces its raster
   * and is counted once in nCache.
   */
  public void add(int ipic, byte[] ras)
  {
    if(nCache >= maxCache) removeOldest();
    rases.put(frameKeys[ipic], ras);
    if(age[ipic]<0) nCache++;
    age[ipic]=0;
    if(ifdiags) talk("Add section "+ipic
                      +" after which cache has "
                      +nCache+" entries");
  }
 
};// class RasterCache
