/*
 * Keeps one user's state as a single serializable object: level, ids, install date, referral info,
 * a bounded queue of pending metrics, seen transaction ids, completed tutorial steps, people data
 * and a progression store. Metrics are queued by addMetric, taken out all at once by drainMetrics
 * and put back at the front by addMetrics. Several accessors recreate a collection when its field
 * is null, so callers never receive null from them.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;
import com.eltenix.core.logic.people.PeopleData;

import java.io.Serializable;
import java.util.ArrayList;

public class DataStorage implements Serializable {
	private static final long serialVersionUID = 2L;

	public static final String TAG = DataStorage.class.getSimpleName();
	private int level;
	private String userId;
	private long installDate;
	private String prevUserId;
	private ReferralMetric referralMetric;

	private ArrayList<MetricsStorage> metrics;
	private ArrayList<String> transactionIds;
	private ArrayList<Integer> tutorialSteps;
	private boolean flagged = false;
	private long lastSendInfoTime;
	private String advertisingId;
	private String userUdid;
	private PeopleData people;
	private ProgressionEvent progressionStorage;

	public DataStorage() {
		level = 1;
		userId = "";
		metrics = new ArrayList<MetricsStorage>();
		transactionIds = new ArrayList<String>();
		tutorialSteps = new ArrayList<Integer>();
		people = new PeopleData();
		progressionStorage = new ProgressionEvent();
	}
	
	/**
	 * Inserting at index 0 keeps returned metrics ahead of newer ones; no 100-item cap is applied
	 * here, so the list can grow past 100.
	 */
	public void addMetrics(ArrayList<MetricsStorage> failedMetrics) {
		metrics.addAll(0,failedMetrics);
	}
	
	/**
	 * With 100 or more queued, the oldest entry is dropped first, so a list of 100 stays at 100
	 * after the add.
	 */
	public synchronized void addMetric(MetricsStorage ms) {
		if (metrics.size() >= 100)
			removeFirstMetric();
		metrics.add(ms);
	}
	
	public void addTutorialStep(int tutorialStep) {
		tutorialSteps.add(tutorialStep);
	}
	
	public void removeFirstMetric() {
		if (metrics.size() == 0)
			return;

		metrics.remove(0);
	}
	
	public int getLevel() {
		return level;
	}

	public int getPayingStatus(){
		// Yields 0 when people is null, so callers never need a null check.
		return people != null && people.isPaying() ? 1 : 0;
	}
	
	public long getInstallDate() {
		return installDate;
	}
	
	public boolean hasTransactions() {
		return transactionIds.size() != 0;
	}
	
	/**
	 * Returns true for an id already recorded (a duplicate) and false after recording a new one,
	 * so a repeated id is stored only once.
	 */
	public boolean registerTransaction(String transactionId) {
		if (transactionIds.contains(transactionId))
			return true;
		transactionIds.add(transactionId);
		return false;
	}
	
	public boolean hasTutorialStep(int tutorialStep) {
		if (tutorialSteps == null)
		{
			tutorialSteps = new ArrayList<Integer>();
			return false;
		}
		for (Integer ts : tutorialSteps) {
			// ts is unboxed to int here, so this compares values, not Integer references.
			if (ts == tutorialStep) {
				return true;
			}
		}
		return false;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getPrevUserId() {
		return prevUserId;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public String getUserUdid() {
		return userUdid;
	}

	public ReferralMetric getReferralMetric(){
        return this.referralMetric;
    }

	public PeopleData getPeople(){
        if(people==null)
            people=new PeopleData();
		return people;
	}

	/**
	 * Swaps in a new list rather than copying, so the caller owns the returned list and later
	 * addMetric calls do not change it.
	 */
	public synchronized ArrayList<MetricsStorage> drainMetrics() {
		ArrayList<MetricsStorage> result = metrics;
		metrics = new ArrayList<MetricsStorage>();
		return result;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		// A new user id sets lastSendInfoTime back to 0.
		this.lastSendInfoTime = 0;
	}

	public void setPrevUserId(String prevUserId) {
		this.prevUserId = prevUserId;
	}

	public void setInstallDate(long installDate) {
		this.installDate = installDate;
	}
	
	public void setReferralMetric(ReferralMetric referralMetric){
	    this.referralMetric=referralMetric;
    }

	public void setLastSendInfoTime(long time) {
		lastSendInfoTime = time;
	}

	@Override
	public String toString() {
		return "Level: " + level + " UserId: " + userId;
	}
	
	public boolean addProgressionEvent(ProgressionEvent m) {
		ensureProgressionStorage();
		return progressionStorage.addEvent(m);
	}
	public int progressionCount() {
		ensureProgressionStorage();
		return progressionStorage.size();
	}
	public void clearProgression() {
		ensureProgressionStorage();
		progressionStorage.clearEvents();
	}
	
	public ProgressionEvent getProgressionStorage() {
		ensureProgressionStorage();
		return progressionStorage.snapshot();
	}
	public ArrayList<String> getProgressionKeys() {
		ensureProgressionStorage();
		return progressionStorage.getEventIds();
	}
	
	/**
	 * Called first by every progression method so they work even when the field is null.
	 */
	private void ensureProgressionStorage() {
		if (progressionStorage == null) {
			progressionStorage = new ProgressionEvent();
		}
	}
}
