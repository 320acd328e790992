/*
 * Runs a worker thread that repeatedly asks, through ConFace, for a set of stack sections to
 * deconvolve, then works out every section whose light can reach them under the point spread
 * function in PSFD. For each such leaking section it spreads the above-threshold pixels through
 * the PSF stencil and adds the result into each target's leaksum array, then sends every leaksum
 * back. The fields are shared state between these steps, and they run in a fixed order:
 * getNextAssignment fills deconSection, deconSectNum and sectionNeeded; nextLeakingSection then
 * drains sectionNeeded into leaksectnum; gatherLight reads all of them.
 */
package cyvitix;

class LightSuckerClient implements Runnable {

	/**
	 * Refreshed from ConFace before each target is processed; a pixel whose intensity is at or
	 * below this value adds nothing.
	 */
	double noglow=1.0; //highest unrecorded intensity level.
	
	// variables regarding one section:
	LeakedLight leakingSection=null;
	/**
	 * Created in getNextAssignment with zeroed sums, filled by gatherLight, then sent back and
	 * released in run.
	 */
	LeakedLight[] deconSection=null;  //one for each section deconvolved
	int numSectionsToDeconvolve=-1;

	//variables from PSF (telegraam) data
	ConvolverInterface ConFace;
	PSFdata PSFD;
	int nicesleep;
	// critical parameter for algorithms such as light leakage strength and filter strength for spatial signal
	double mainParameter;

	// index variables: 
	int leaksectnum; 
	int nSectsUp; //size of stencil of these
	int nSectsDown; // conv stencil (#section above with light this section)
	
	String taskList="[]"; //list of sections deconvolved
	/**
	 * Parallel to deconSection: entry k holds the stack index of deconSection[k].
	 */
	int[] deconSectNum; // indices of sections to deconvolve
	int rgbchan=0;
	int npix,numDeconvolutionIterations;
	/**
	 * Every fetchASection call overwrites these, so the gather loops use the size of the last
	 * section fetched for both the source and the targets.
	 */
	int raswidth,rasheight;
	// multithread scheduler
	boolean[] sectionNeeded;
	int sectsInStack;
	
	Thread unleakThread=null;	
	String uniqueID="123"; // created by parent program and used by daemon.

	// 0) constructor set up internal interface
	public LightSuckerClient(LightSuckerClientInterface LSCI, String uniqueID) { // constructor
		this.uniqueID=uniqueID;
		// The interface and the PSF data must exist before start(), because run immediately uses
		// both.
		ConFace= new ConvolverInterface(LSCI,uniqueID);
		PSFD=ConFace.getPSFData();
		start();
	}

	// 0.5) kill the whole show 
	public void sepuku(){
		// on its own thread, stop() throws at once, so there it comes after the release
		boolean ownThread=(Thread.currentThread()==unleakThread);
		if (!ownThread) stop();
		if (leakingSection!=null) { leakingSection.sepuku();}
		leakingSection=null;
 		if (deconSection!=null) {
 			for(int i=0;i<numSectionsToDeconvolve;i++) { deconSection[i].sepuku(); deconSection[i]=null; }
 		}
		deconSection=null;
		if (ConFace!=null) ConFace.sepuku(); // a client ended at game over is ended again by a new series
		ConFace=null;
		if (ownThread) stop();
	}
	
	// 1) handle threading
	public void start(){
		// Reuses an existing Thread object; stop() nulls the field, so a start after stop builds a
		// new thread.
		if (unleakThread==null){
			unleakThread = new Thread(this);
		}
		unleakThread.start();
	}

	public void stop(){
		// Thread.stop raises ThreadDeath inside the worker, which unwinds run from wherever it is.
		if (unleakThread!=null) {unleakThread.stop();}
		unleakThread=null;
	}

	// 2) ask for work 
	private boolean getNextAssignment() { // ask for work
		// This runs on the worker thread, so sepuku releases everything and then stops that
		// thread; the lines below are not reached.
		if (ConFace.isGameOver()) { sepuku();}
		int[] task=ConFace.getAssignedSectionsToDeconvolve();
		// Null means no work is available yet; run retries every 2 s.
		if (task==null) { return false; }
		// The task layout is task[0] = count, followed by that many section indices.
		numSectionsToDeconvolve=task[0];
		deconSectNum=new int[numSectionsToDeconvolve];
		deconSection=new LeakedLight[numSectionsToDeconvolve];
		nSectsUp   =PSFD.nSectsUp;
		nSectsDown =PSFD.nSectsDown;
		String stg=" gets assignment to deconvolve "+numSectionsToDeconvolve+" sections ";
		taskList="[";
		int i;
		for(i = 0;i<numSectionsToDeconvolve;i++){ 
			deconSectNum[i]=task[i+1]; 
			taskList+=" "+task[i+1];
			deconSection[i]= fetchASection(deconSectNum[i],true,false);
			// Targets are fetched without their stored leaksum and start from zero, so only light
			// gathered in this pass is returned.
			deconSection[i].zeroLeaksum();
		}
		taskList+="]";
		ConFace.report1(uniqueID+"-> "+stg);
		ConFace.DSDreport(stg+taskList);
		sectsInStack=ConFace.getSectsInStack();
		sectionNeeded=new boolean[sectsInStack];
		for(i=0;i<sectsInStack;i++){ sectionNeeded[i]=false; }
		for(i=0;i<numSectionsToDeconvolve;i++){
			// light emanates nSectsDown and up 
			int leakSectLow = 1 + deconSectNum[i] - nSectsUp;   if (leakSectLow <0)            {leakSectLow =0;}
			int leakSectHi  =     deconSectNum[i] + nSectsDown-1; if (leakSectHi    >=sectsInStack) {leakSectHi = sectsInStack-1;}
			for (int j=leakSectLow ;j<=leakSectHi; j++ ){ sectionNeeded[j]=true; }
		}
		return true;
	}
	
	private int nextLeakingSection() {
		// Returns the lowest pending index and clears its flag, so each needed section is handled
		// once; -1 ends the pass.
		for(int i=0;i< sectsInStack ;i++) {
			if ( sectionNeeded[i] ) {
				sectionNeeded[i]=false;
				return i;
			}
		}
		return -1;
	}

	// 3) gather light from one particular section onto all sections needing it.
	public void gatherLightOriginal() {

		// Variant that bounds-checks every stencil point against the raster instead of using a
		// padded buffer, and adds straight into the target's leaksum.
		int numpoints, ix,iy,iz,i1;
		int[] dlx = null;
		int[] dly = null;
		double theglow;
		double gl[]=null;
		leakingSection=fetchASection(leaksectnum, true, false);
		for(int k=0;k<numSectionsToDeconvolve;k++) {
			// A negative iz (leaking index below the target) selects the up tables with |iz|;
			// otherwise the down tables are used. Example: leak 8 into target 10 gives iz=-2,
			// which uses delxZup[2] if nSectsUp > 2.
			iz= leaksectnum - deconSectNum[k];
			float[] sumlight=deconSection[k].leaksum;
			numpoints=0;
			if (iz < 0) {
				iz=-iz;
				if (iz<nSectsUp){
					numpoints= PSFD.numPtsInUpSects[iz];
					dlx=PSFD.delxZup[iz]; dly=PSFD.delyZup[iz]; gl=PSFD.glowZup[iz];
				}
			} else {
				if (iz<nSectsDown) {
					numpoints= PSFD.numPtsInDownSects[iz];
					dlx=PSFD.delxZdown[iz]; dly=PSFD.delyZdown[iz]; gl=PSFD.glowZdown[iz];
				}
			}
			// Zero points, or a distance outside the stencil, leaves numpoints at 0 and skips this
			// target.
			if (numpoints<=0) {continue;}
			ConFace.DSDreport("computing light that leaked from sect "+leaksectnum+" into sect "+deconSectNum[k]+", taskList="+taskList);
			noglow=ConFace.getNoGlow();
			if (iz!=0) {
				for(int z=0;z< rasheight;z++) {
					for(int x=0;x< raswidth;x++) {
						theglow=leakingSection.origSect[z*raswidth+x];
						if (theglow>noglow) {
							// Example: with numXYZpoints=10, a pixel of 5000 becomes 5000/1e6 =
							// 0.005 before it is weighted by gl[i].
							theglow=theglow/(100000.0*PSFD.numXYZpoints);
							for (int i=0;i<numpoints;i++){
								ix=x+dlx[i]; if (ix<0 || ix>= raswidth  ) {continue;}
								iy=z+dly[i]; if (iy<0 || iy>= rasheight ) {continue;}
								i1=iy*raswidth+ix;
								sumlight[i1]+= gl[i]*theglow;
							}
						}
					}
				}
			} else  {
				for(int z=0;z< rasheight;z++) {
					for(int x=0;x< raswidth;x++) {
						theglow=leakingSection.origSect[z*raswidth+x];
						if (theglow>noglow) {
							theglow=theglow/(100000.0*PSFD.numXYZpoints);
							for (int i=0;i<numpoints;i++){
								ix=x+dlx[i]; if (ix<0 || ix>= raswidth  ) {continue;}
								iy=z+dly[i]; if (iy<0 || iy>= rasheight ) {continue;}
								// Within the section itself, any offset that shares the pixel's
								// row or column is skipped, the centre included.
								if (ix==x || iy==z) {continue;}
								i1=iy*raswidth+ix;
								sumlight[i1]+= gl[i]*theglow;
							}
						}
					}
				}
			}
			// Uses nicesleep as last set by another gather method; it is not refreshed here.
			try { Thread.sleep(nicesleep); } catch (InterruptedException e) {}
		}
		leakingSection.sepuku();
		leakingSection=null;
		
	}

	
	public void gatherLightImproved() {

		int numpoints,ix,iy,iz,i1,i,x,y;
		int[] dlx = null;
		int[] dly = null;
		double theglow;
		double eentz=1.0/(100000.0*PSFD.numXYZpoints);
		double gl[]=null;
		// padded buffer so that stencil offsets never fall outside the array
		int overrows=rasheight+PSFD.sectionPicDimension, overcols=raswidth+PSFD.sectionPicDimension, overnpix=overrows*overcols;
		float[] sumlight = new float[overnpix];
		// Shifts indices so the most negative offsets (minx, miny) land at padded row and column
		// 0.
		int overoffset=-overcols*PSFD.miny-PSFD.minx;
		float[] collector;
		int overoff,rowoff;
		leakingSection=fetchASection(leaksectnum, true, false);
		for(int k=0;k<numSectionsToDeconvolve;k++) {
			iz= leaksectnum - deconSectNum[k];
			// The scratch buffer is cleared for every target, because each target keeps its own
			// sum.
			for(i=0;i<overnpix;i++) { sumlight[i]=0.0f; }
			nicesleep= ConFace.getNiceSleep();
			numpoints=0;
			if (iz < 0) {
				iz=-iz;
				if (iz<nSectsUp){
					numpoints= PSFD.numPtsInUpSects[iz];
					dlx=PSFD.delxZup[iz]; dly=PSFD.delyZup[iz]; gl=PSFD.glowZup[iz];
				}
			} else {
				if (iz<nSectsDown) {
					numpoints= PSFD.numPtsInDownSects[iz];
					dlx=PSFD.delxZdown[iz]; dly=PSFD.delyZdown[iz]; gl=PSFD.glowZdown[iz];
				}
			}
			if (numpoints<=0) {continue;}
			ConFace.DSDreport("computing light that leaked from sect "+leaksectnum+" into sect "+deconSectNum[k]+", taskList="+taskList);
			noglow=ConFace.getNoGlow();
			if (iz!=0) {
				for(int z=0;z< rasheight;z++) {
					rowoff= z*raswidth;
					for(int col=0;col< raswidth;col++) {
						theglow=leakingSection.origSect[rowoff + col];
						if (theglow>noglow) {
							theglow=eentz*theglow;
							for (i=0;i<numpoints;i++){
								i1=overoffset+(z+dly[i])*overcols+col+dlx[i];
								sumlight[i1]+= gl[i]*theglow;
							}
						}
					}
				}
			} else  {
				for(int z=0;z< rasheight;z++) {
					rowoff= z*raswidth;
					for(int col=0;col< raswidth;col++) {
						theglow=leakingSection.origSect[rowoff + col];
						if (theglow>noglow) {
							theglow=eentz*theglow;
							for (i=0;i<numpoints;i++){
								// For the section onto itself, offsets on the pixel's row or
								// column are skipped.
								ix=col+dlx[i]; if (ix==col ) {continue;}
								iy=z+dly[i];   if (iy==z   ) {continue;}
								i1=overoffset+ iy*overcols + ix;
								sumlight[i1]+= gl[i]*theglow;
							}
						}
					}
				}
			}
			collector=deconSection[k].leaksum;
			// Only the raster part of the padded buffer is added back; light that fell into the
			// padding is dropped.
			for(y=0;y< rasheight;y++) {
				rowoff= y*raswidth;
				overoff=overoffset+y*overcols;
				for(x=0;x< raswidth;x++) {
					collector[rowoff + x]+=sumlight[overoff + x];
				}
			}
			try { Thread.sleep(nicesleep); } catch (InterruptedException e) {}
		}
		leakingSection.sepuku();
		leakingSection=null;
		
	}

	public void gatherLight() {

		// The method run uses: padded accumulation like gatherLightImproved, but the same-section
		// stencil is applied in full, with no row or column exclusion.
		int numpoints,iz,i1,i,x,y;
		int[] dlx = null;
		int[] dly = null;
		double theglow;
		double eentz=1.0/(100000.0*PSFD.numXYZpoints);
		double gl[]=null;
		// padded buffer so that stencil offsets never fall outside the array
		int overrows=rasheight+PSFD.sectionPicDimension, overcols=raswidth+PSFD.sectionPicDimension, overnpix=overrows*overcols;
		float[] sumlight = new float[overnpix];
		// Example: minx=miny=-2 puts pixel (0,0) with offset (-2,-2) at overoffset-2*overcols-2 =
		// 0. This relies on the offsets fitting within sectionPicDimension of padding.
		int overoffset=-overcols*PSFD.miny-PSFD.minx;
		float[] collector;
		int overoff,rowoff;
		leakingSection=fetchASection(leaksectnum, true, false);
		for(int k=0;k<numSectionsToDeconvolve;k++) {
			iz= leaksectnum - deconSectNum[k];
			for(i=0;i<overnpix;i++) { sumlight[i]=0.0f; }
			nicesleep= ConFace.getNiceSleep();
			numpoints=0;
			if (iz < 0) {
				iz=-iz;
				if (iz<nSectsUp){
					numpoints= PSFD.numPtsInUpSects[iz];
					dlx=PSFD.delxZup[iz]; dly=PSFD.delyZup[iz]; gl=PSFD.glowZup[iz];
				}
			} else {
				if (iz<nSectsDown) {
					numpoints= PSFD.numPtsInDownSects[iz];
					dlx=PSFD.delxZdown[iz]; dly=PSFD.delyZdown[iz]; gl=PSFD.glowZdown[iz];
				}
			}
			if (numpoints<=0) {continue;}
			ConFace.DSDreport("computing light that leaked from sect "+leaksectnum+" into sect "+deconSectNum[k]+", taskList="+taskList);
			noglow=ConFace.getNoGlow();
			// One loop serves every iz, since the stencil arrays picked above already encode the
			// distance.
			for(int z=0;z< rasheight;z++) {
				rowoff= z*raswidth;
				for(int col=0;col< raswidth;col++) {
					theglow=leakingSection.origSect[rowoff + col];
					if (theglow>noglow) {
						theglow=eentz*theglow;
						for (i=0;i<numpoints;i++){
							i1=overoffset+(z+dly[i])*overcols+col+dlx[i];
							sumlight[i1]+= gl[i]*theglow;
						}
					}
				}
			}
			// The padding is discarded here, which gives the same clipping as per-point bounds
			// checks.
			collector=deconSection[k].leaksum;
			for(y=0;y< rasheight;y++) {
				rowoff= y*raswidth;
				overoff=overoffset+y*overcols;
				for(x=0;x< raswidth;x++) {
					collector[rowoff + x]+=sumlight[overoff + x];
				}
			}
			// Yields the CPU between targets for the host-supplied interval.
			try { Thread.sleep(nicesleep); } catch (InterruptedException e) {}
		}
		// The leaking section's arrays are released once all targets have received its light.
		leakingSection.sepuku();
		leakingSection=null;
		
	}

	
	
	//10) Continuous loop 
	public void run() {
		// Never exits on its own; only stop(), through sepuku, ends it.
		while(true) {
			while(! getNextAssignment()){
				ConFace.DSDreport("awaiting next task");
				try { Thread.sleep(2000); } catch (InterruptedException e) {}
				this.talk(uniqueID+"-->  awaiting next task");
			}
			ConFace.DSDreport("got assignment to operate on "+numSectionsToDeconvolve+" sections");

			// 15) section-by-section routine
			while( (leaksectnum=nextLeakingSection()) >=0){
				while(ConFace.ifPaused()) {
					ConFace.DSDreport(uniqueID+" paused tasklist="+taskList);
					this.talk(uniqueID+"paused tasklist="+taskList);
					try { Thread.sleep(2000); } catch (InterruptedException e) {}
				}

				gatherLight();

				try { Thread.sleep(nicesleep); } catch (InterruptedException e) {}
			}
			// after loop, return results
 			while(ConFace.ifPaused()) {
				this.talk(uniqueID+"sleeping through pause mode");
				try { Thread.sleep(2000); } catch (InterruptedException e) {}
			}
			ConFace.DSDreport("returning leaksum arrays for sections "+taskList);
			this.talk(uniqueID+"returning leaksum arrays for sections "+taskList);
			for(int k=0;k<numSectionsToDeconvolve;k++) {
				deconSection[k].status=2;
				this.talk(uniqueID+"--->returnLeaksumToDeconvolver("+k+")");
				returnLeaksumToDeconvolver(k);
 				// The target is released only after its leaksum has been sent.
 				deconSection[k].sepuku();
 				deconSection[k]=null; 
			}
			deconSection=null;
			// -1 marks that no assignment is held, so loops over deconSection are skipped.
			numSectionsToDeconvolve=-1;
			// go back to waiting for assignment
			try { Thread.sleep(nicesleep); } catch (InterruptedException e) {}
			this.talk(uniqueID+"--->termination of one pass through endless loop");
		}
		
		
	}



	//20) fetch a section's parameters and the requested arrays
	private LeakedLight fetchASection(int whichSection, boolean ifGetOrigSection,boolean ifGetLeaksum ) {
		// The parms layout is [0] width, [1] height, [2] rgb channel, [3] deconvolution
		// iterations, [4] echoed section index, [5] status.
		int[] parms=ConFace.getSectionParams(whichSection);
		raswidth= parms[0]   ; rasheight= parms[1]; rgbchan=parms[2];
		// A mismatch is only printed; the fetch continues with the returned parameters.
		if (whichSection !=parms[4]) { this.talk("************* terrible mistake occured. whichSection="+ whichSection+" != (parms[4] = "+parms[4]+")");}
		npix=rasheight*raswidth;
		mainParameter = ConFace.getMainParameter();
		LeakedLight retn= new LeakedLight(raswidth, rasheight,whichSection,rgbchan,mainParameter);
		retn.numDeconvolutionIterations=parms[3];
		
		// The pixels are fetched only when requested; gathering needs origSect for the leaking
		// section and for the targets.
		if (ifGetOrigSection) {   retn.origSect= ConFace.copyOrigSect(whichSection,npix);  }
		if (ifGetLeaksum    ) {	  
			retn.leaksum= ConFace.copyLeaksum(whichSection,npix);  
			retn.status=parms[5];
		}
		return retn;
	} 
	
	
	//30) return the leaksum of one deconvolved section to the deconvolver
	private void returnLeaksumToDeconvolver(int k) {
		// Sent by stack index rather than slot k, together with the status set in run.
		ConFace.recordLightLeakedFromSection(deconSectNum[k],deconSection[k].leaksum,deconSection[k].status);
	}

	/**
	 * Static; prints to standard output only.
	 */
	static void talk(String stg) { System.out.println(stg);  }
	
}
