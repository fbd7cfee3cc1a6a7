/*
 * Runs a background loop that moves caption instructions through three stages under the lock
 * obtained from the shared Configuration. Other threads put instructions, or requests to remove
 * them, on a concurrent queue. Each pass drains that queue into a pending pool keyed by id. It
 * then deactivates active instructions whose end time has passed, letting tickers finish their
 * ending animation first, and promotes pending instructions whose time window has opened and whose
 * image, if they need one, is cached. A separate Timer thread removes instructions whose
 * expiration time has passed every 30 seconds, through the same removal path the InstructionStore
 * callers use.
 */
package io.meltedor.plugin.stamp;

import io.meltedor.plugin.stamp.api.CaptionInstruction;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instruction control thread that loops through all the active instructions in the pool and deactivates
 * the ones that are expired (having their end time passed) and moves the pending onces into the activation
 * pool if their start time has been passed.
 */
public class CaptionControllerThread extends Thread implements InstructionStore {
    private final Configuration configuration;
    /**
     * Volatile because setQuitFlag is called from another thread while run reads the flag on every
     * loop check.
     */
    private volatile boolean quit = false;
    /**
     * Filled by other threads and drained completely at the start of each administration pass.
     */
    private final ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;
    private final Logger logger = LoggerFactory.getLogger(CaptionControllerThread.class);

    /**
     * Pending instructions keyed by id, waiting for their start time or their image download.
     */
    public Map<String, CaptionInstruction> instructionPool = new ConcurrentHashMap<>();
    public Map<String, CaptionInstruction> activeInstructionPool = new ConcurrentHashMap<>();

    /**
     * Epoch milliseconds after which the loop exits, or 0 when there is no limit.
     */
    public long endTime; // when this thread will stop
    private final String appKey;
    private int controllerSleepMillis;
    private final ImageCache imageCache;

    /**
     * Runs the expiration sweep on its own thread and is cancelled when run returns.
     */
    private final Timer cleanupTimer = new Timer();

    public CaptionControllerThread(ConcurrentLinkedQueue<CaptionInstruction> instructionQueue,
                                   long timeLimitInMinutes,
                                   int controllerSleepMillis,
                                   ImageCache imageCache,
                                   Configuration configuration)
    {
        this.instructionQueue = instructionQueue;
        this.appKey = configuration.getApplicationName();
        this.controllerSleepMillis = controllerSleepMillis;
        this.imageCache = imageCache;
        this.configuration = configuration;

        if (timeLimitInMinutes == 0) {
            endTime = 0;
            logger.info("No end time");
        }
        else {
            // For example, a limit of 5 minutes gives now + 5 * 60 * 1000 = now + 300000 ms.
            endTime = System.currentTimeMillis() + (timeLimitInMinutes * 60 * 1000);
            logger.info("End time is " + new Date(endTime));
        }

        // The first sweep runs 30 s after construction and then every 30 s. It does not take the
        // configuration lock, and it iterates snapshots so that removals do not affect the sweep.
        cleanupTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Consumer<CaptionInstruction> removeExpiredInstructions = ci -> {
                    // An expiration of 0 or less means the instruction never expires.
                    if (ci.getExpiration() <= System.currentTimeMillis() && ci.getExpiration() > 0) {
                        removeInstruction(ci.getId());
                        logger.info("Expired instruction with ID " + ci.getId());
                    }
                };
                getInstructionPoolCopy().forEach(removeExpiredInstructions);
                getActiveInstructionsCopy().forEach(removeExpiredInstructions);
            }
        }, 30 * 1000, 30 * 1000);
    }

    @Override
    public void run() {
        logger.info("Stamp Caption Controller thread started in "+appKey);

        // Exits on the quit flag, or when a non-zero end time has passed.
        while ( !quit && (endTime == 0 || System.currentTimeMillis() < endTime))  {
            try {
                // Sleeps before working, so the first administration pass runs one interval after
                // start.
                sleep(controllerSleepMillis);

                long currentTime = System.currentTimeMillis();
                doInstructionAdministration(currentTime);
                long duration = System.currentTimeMillis() - currentTime;

                // With a 200 ms interval, any pass that takes more than 150 ms is logged as slow.
                if (duration > (controllerSleepMillis * .75)) {
                    logger.warn("Caption control job took "+duration+"ms");
                }
            }
            catch (Exception e) {
                logger.error("Error occurred in caption controller thread loop: "+e.getMessage(), e);
            }
        }
        cleanupTimer.cancel();

        // Tells a time-limit stop apart from a quit request in the log.
        if (endTime > 0 && System.currentTimeMillis() >= endTime) {
            logger.warn("Time limit reached, caption controller thread is stopped in " + appKey);
        }
        else {
            logger.info("Caption controller thread finished in " + appKey);
        }
    }

    /**
     * Holds the configuration lock for all three phases, so queue draining, deactivation and
     * activation happen together as one step against the other holders of that lock.
     */
    private void doInstructionAdministration(long currentTime) {
        synchronized (configuration.getLock()) {

            // go through the instruction queue to identify any new instruction to be pooled
            while (!instructionQueue.isEmpty()) {
                CaptionInstruction request = instructionQueue.remove();
                // Putting a non-removal request replaces any pending instruction that has the same
                // id.
                if (!request.isRemoveRequest()) {

                    // initiate the image download if we do not have the image yet
                    if (request.isImageUrl() && !imageCache.exists(request.getImage())) {
                        imageCache.initiateDownload(request.getImage());
                    }

                    logger.info("Pooling instruction from queue: " + request.getShortDescription());
                    instructionPool.put(request.getId(), request);
                } else {
                    // A removal request looks in the pending pool first and falls back to the
                    // active pool.
                    boolean removed = instructionPool.remove(request.getId()) != null;
                    if (removed) {
                        logger.info("Removed instruction from pool (huh!): " + request);
                    } else {
                        removed = activeInstructionPool.remove(request.getId()) != null;
                        if (removed) {
                            logger.warn("Too late, the instruction execution has already started, taken out from active pool");
                        } else {
                            logger.warn("Could not find removable instruction in any pool");
                        }
                    }

                    // Linked ids are dropped from both pools whether or not the main id was found.
                    if (request.getLinkedInstructions() != null) {
                        for (String linked : request.getLinkedInstructions()) {
                            instructionPool.remove(linked);
                            activeInstructionPool.remove(linked);
                        }
                    }
                }
            }

            // go through the active pool and deactivate any instruction which's time has passed
            // but take account for the tickers with the ending animations, thus delaying the execution
            Set<String> toRemove = new HashSet<>();
            Iterator<CaptionInstruction> it = activeInstructionPool.values().iterator();
            while (it.hasNext()) {
                CaptionInstruction instruction = it.next();
                if (instruction.getEnd().getTime() < currentTime) {
                    // A ticker that must finish on its end goes through three passes. The first
                    // starts termination and registers a listener. Later passes skip it while
                    // termination is in progress. Once the listener has marked it terminated, a
                    // pass removes it.
                    if (instruction.isTicker() && instruction.isFinishTickerOnEnd()) {
                        if (instruction.isTerminationInProgress())
                                continue;
                        if (instruction.isTerminated()) {
                            logger.info("Removing terminated instruction " + instruction.getShortDescription() + " from the active pool");
                            it.remove();
                            continue;
                        }
                        logger.info("Terminating ticker instruction: " + instruction.getShortDescription() + " because it's end time is over (" + instruction.getEnd().getTime() + ")");
                        instruction.setTerminationInProgress(true);
                        // The listener removes only the linked instructions, so the ticker itself
                        // stays active until a later pass sees it as terminated. It takes the lock
                        // because it may run on another thread.
                        instruction.addTerminateListener(() -> {
                            instruction.setTerminated(true);
                            instruction.setTerminationInProgress(false);
                            synchronized (configuration.getLock()) {
                                if (instruction.getLinkedInstructions() != null) {
                                    for (String linkedId : instruction.getLinkedInstructions()) {
                                        logger.info("Going to deactivate linked instruction " + linkedId);
                                        activeInstructionPool.remove(linkedId);
                                    }
                                }
                            }
                        });
                    } else {
                        // Removal through the iterator keeps the walk over the active pool going.
                        it.remove();
                        logger.info("Deactivating instruction: " + instruction.getShortDescription() + " because it's end time is over (" + instruction.getEnd().getTime() + ")");
                        if (instruction.getLinkedInstructions() != null) {
                            for (String linked : instruction.getLinkedInstructions()) {
                                logger.info("Going to deactivate linked instruction " + linked);
                                toRemove.add(linked);
                            }
                        }
                    }
                }
            }
            toRemove.forEach(linkedId -> activeInstructionPool.remove(linkedId));

            // go through the pool, find the next one that is going to be active and move it into an active pool, unless it's
            // waiting for a file download to happen (in case of an image instruction)
            Iterator<CaptionInstruction> pendingIterator = instructionPool.values().iterator();
            while (pendingIterator.hasNext()) {
                CaptionInstruction instruction = pendingIterator.next();
                // Activates only inside the window start <= now < end. A pending instruction whose
                // end has already passed is never activated and stays pending until it is removed
                // or expires.
                if (instruction.getStart() != null && instruction.getStart().getTime() <= currentTime
                        && instruction.getEnd() != null && instruction.getEnd().getTime() > currentTime) {
                    // we can not move time-scoped instructions into active pools if their printing time is already over
                    // because this instruction may block further instructions because seemingly they're already active
                    if (instruction.isImageUrl() && !imageCache.exists(instruction.getImage())) {
                        // we can not execute image-url files that are not download
                        if (!imageCache.isDownloadInProgress(instruction.getImage())) {
                            // the download does not exist and not in progress, we should start downloading
                            imageCache.initiateDownload(instruction.getImage());
                        }
                    } else {
                        logger.info("Activating instruction: " + instruction.getShortDescription() + ", id = " + instruction.getId());
                        activeInstructionPool.put(instruction.getId(), instruction);
                        pendingIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * The loop stops after the sleep and pass that are currently running.
     */
    public void setQuitFlag() {
        quit = true;
        logInfo("Stopping caption controller thread in "+ appKey);
    }

    private void logInfo(String message) {
        logger.info(message);
    }

    @Override
    public Set<CaptionInstruction> getActiveInstructionsCopy() {
        // Returns a snapshot, so callers can iterate while the controller changes the pools.
        return new HashSet<CaptionInstruction>(activeInstructionPool.values());
    }

    @Override
    public Set<CaptionInstruction> getInstructionPoolCopy() {
        return new HashSet<>(instructionPool.values());
    }

    @Override
    public Optional<CaptionInstruction> getInstruction(String id) {
        // When an id is in both pools, the pending entry is the one returned.
        CaptionInstruction matchingInstruction = instructionPool.get(id);
        if (matchingInstruction == null) {
            matchingInstruction = activeInstructionPool.get(id);
        }
        return Optional.ofNullable(matchingInstruction);
    }

    @Override
    public boolean updateInstruction(String id, CaptionInstruction delta) {
        Map<String, CaptionInstruction> containerPool = null;
        if (instructionPool.containsKey(id))
            containerPool = instructionPool;
        else if (activeInstructionPool.containsKey(id))
            containerPool = activeInstructionPool;
        if (containerPool == null)
            return false;
        else {
            CaptionInstruction instr = containerPool.get(id);
            instr.applyDelta(delta);
            return true;
        }
    }

    @Override
    public boolean removeInstruction(String id) {
        // Linked ids are removed recursively. A cycle still ends: if A links B and B links A,
        // removing A takes A out first, so the recursive call for B finds A gone.
        CaptionInstruction removed = instructionPool.remove(id);
        CaptionInstruction anyRemoved = removed;
        boolean result = removed != null;
        if (removed != null && removed.getLinkedInstructions() != null) {
            for (String linked : removed.getLinkedInstructions()) {
                removeInstruction(linked);
            }
        }
        // onRemoved is called only for instructions taken from the active pool.
        removed = activeInstructionPool.remove(id);
        if (removed != null) {
            removed.onRemoved();
            anyRemoved = removed;
        }
        result |= removed != null;
        if (removed != null && removed.getLinkedInstructions() != null) {
            for (String linked : removed.getLinkedInstructions()) {
                removeInstruction(linked);
            }
        }
        if (removed != null && removed.getLinkedInstructions() != null) {
            for (String linked : removed.getLinkedInstructions()) {
                removeInstruction(linked);
            }
        }
        // The active instance, when one was found, supplies the linked ids shown in the log.
        if (result)
            logInfo("Removed instruction with ID " + id + (anyRemoved.getLinkedInstructions() != null && anyRemoved.getLinkedInstructions().length > 0 ?
                    (" and its linked peers " + Arrays.toString(anyRemoved.getLinkedInstructions())) : ""));
        else
            logInfo("Could not remove instruction with ID " + id + " because it was not found in any pools");

        return result;
    }

    @Override
    public void removeAllInstructions() {
        instructionPool.clear();
        activeInstructionPool.forEach((id, instruction) -> instruction.onRemoved());
        activeInstructionPool.clear();
        logInfo("All instructions cleared out");
    }
}
