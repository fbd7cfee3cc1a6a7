/*
 * Serves a JSON REST API under /stamp for creating, reading, updating and deleting the stamp
 * plugin's caption instructions. Every endpoint except npetest first calls throwIfNotLicensed,
 * then reaches the plugin through getPluginApp, which looks it up in the Spring root context held
 * by the servlet context. New instructions are parsed with one shared Gson, given defaults,
 * checked by calling getEnd and put on the plugin's instruction queue. Reads, updates and deletes
 * act on the plugin's instruction store instead. A JSON syntax error becomes a 400 reply with an
 * errorMessage field, and an unknown id becomes a 404.
 */
package io.meltedor.rest;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.meltedor.plugin.StampPlugin;
import io.meltedor.plugin.stamp.InstructionStore;
import io.meltedor.plugin.stamp.NotLicensedException;
import io.meltedor.plugin.stamp.api.CaptionInstruction;
import io.meltedor.plugin.stamp.api.CaptionInstructionMessage;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.WebApplicationContext;

@Component
@Path("/stamp")
@Produces(MediaType.APPLICATION_JSON)
@Consumes({MediaType.APPLICATION_JSON})
public class StampRestService {

    // Injected by the JAX-RS runtime per request; getPluginApp depends on it, so the plugin can
    // only be reached while a request is being served.
    @Context
    protected ServletContext servletContext;
    // The logger is keyed to StampPlugin, so these entries show up under the plugin's logger name
    // rather than this class's name.
    private static Logger logger = LoggerFactory.getLogger(StampPlugin.class);

    // The Gson comes from CaptionInstruction's own builder, and all parsing here goes through it,
    // so single instructions and batch entries are read the same way.
    private static final Gson gson = CaptionInstruction.builder().create();

    public StampRestService() {
    }

    @POST
    @Path("/instructions")
    public String addInstruction(@RequestBody String body) {
    	// The license check runs before the body is parsed or logged, so an unlicensed call gets
    	// the 402 reply from NotLicensedExceptionMapper no matter what its payload is.
    	throwIfNotLicensed();
        try {
            logger.info("Incoming request payload is: " + body);
            CaptionInstruction instruction = gson.fromJson(body, CaptionInstruction.class);
            // The array always holds exactly one element, so the loop runs once and the id
            // returned below belongs to that one instruction.
            CaptionInstruction[] instructions = new CaptionInstruction[]{instruction};
            for (int i = 0; i < instructions.length; i++) {
                // Defaults are applied before the validity check, so the check and the queue both
                // see the completed instruction.
                instructions[i].addDefaults();
                //check if instruction is valid
                instructions[i].getEnd();
                logger.info("Accepting caption instruction " + instructions[i]);
                getPluginApp().getInstructionQueue().add(instructions[i]);
            }
            return instructions[0].getId();
        } catch (JsonSyntaxException e) {
            logger.error("Error parsing incoming instruction: " + e.getMessage(), e);
            HashMap<Object, Object> model = new HashMap<>();
            model.put("errorMessage", e.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(model)
                .build());
        }
    }

    @POST
    @Path("/instructions/batch")
    public Map<String, Boolean> batchUpdate(@RequestBody String body) {
    	throwIfNotLicensed();
        logger.info("Batch update request received for a set of instructions");
        logger.info("Incoming request payload is: " + body);
        // A LinkedHashMap keeps the JSON key order, so entries are applied in request order and
        // the result map lists ids in that same order.
        Type mapType = new TypeToken<LinkedHashMap<String, CaptionInstructionMessage>>() {}.getType();
        Map<String, CaptionInstructionMessage> batch;
        try {
            batch = gson.fromJson(body, mapType);
        } catch (JsonSyntaxException e) {
            logger.error("Error parsing incoming batch: " + e.getMessage(), e);
            HashMap<Object, Object> model = new HashMap<>();
            model.put("errorMessage", e.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(model)
                .build());
        }
        InstructionStore instructionStore = getPluginApp().getInstructionStore();
        Map<String, Boolean> result = new LinkedHashMap<>();
        // Each key is an instruction id. A null value deletes it, a value for a known id updates
        // it, and a value for an unknown id adds it. For example, {"a": null, "b": {...}}, where
        // only "a" exists, yields {"a": true, "b": true}, provided the removal succeeds.
        batch.forEach((id, instruction) -> {
            Optional<CaptionInstruction> originalInstruction = instructionStore.getInstruction(id);
            if (instruction == null) {
                if (originalInstruction.isPresent()) {
                    boolean removed = instructionStore.removeInstruction(id);
                    result.put(id, removed);
                    logger.debug("Request to remove instruction " + id + " executed successfully");
                } else {
                    logger.warn("Instruction not found for removal " + id);
                    result.put(id, false);
                }
            } else {
                //check instruction validity
                instruction.getEnd();
                if (originalInstruction.isPresent()) {
                    // Unlike the single-instruction update endpoint, this path replaces through
                    // the store and reports the store's boolean result.
                    boolean updatedSuccessfully = instructionStore.updateInstruction(id, instruction);
                    result.put(id, updatedSuccessfully);
                } else {
                    logger.info("Adding new instruction with id " + id);
                    // The map key overrides any id given inside the instruction body.
                    instruction.setId(id);
                    instruction.addDefaults();
                    getPluginApp().getInstructionQueue().add(instruction);
                    result.put(id, true);
                }
            }            
        });
        return result;
    }

    @POST
    @Path("/instructions/{id}")
    public CaptionInstruction updateInstruction(@PathParam("id") String id, @RequestBody String body) {
    	throwIfNotLicensed();
        logger.info("Update request received for existing instruction " + id);
        // The existing instruction is looked up before parsing, so an unknown id gets a 404 even
        // if the body is malformed.
        Optional<CaptionInstruction> originalInstruction = getPluginApp().getInstructionStore().getInstruction(id);
        if (originalInstruction.isPresent()) {
            try {
                CaptionInstruction instruction = gson.fromJson(body, CaptionInstruction.class);
                //will throw exception if instruction is inadequate
                instruction.getEnd();
                // The stored instance itself is changed in place by the delta, and that same
                // object is returned as the response.
                originalInstruction.get().applyDelta(instruction);
                logger.info("Updated instruction to " + originalInstruction.get());
                return originalInstruction.get();
            } catch (JsonSyntaxException e) {
                logger.error("Error parsing incoming instruction: " + e.getMessage(), e);
                HashMap<Object, Object> model = new HashMap<>();
                model.put("errorMessage", e.getMessage());
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(model)
                    .build());
            }
        } else {
            logger.error("Can't find the instruction to update with id " + id);
            HashMap<Object, Object> model = new HashMap<>();
            model.put("errorMessage", "Can't find instruction for update with id " + id);
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                .entity(model)
                .build());
        }
    }

    @GET
    @Path("/instructions/active")
    public Set<CaptionInstruction> getActiveInstructions() {
    	throwIfNotLicensed();

    	return getPluginApp().getInstructionStore().getActiveInstructionsCopy();
    }

    @GET
    @Path("/instructions/waiting")
    public Set<CaptionInstruction> getWaitingInstructions() {
    	throwIfNotLicensed();

        return getPluginApp().getInstructionStore().getInstructionPoolCopy();
    }

    @GET
    @Path("/instructions/{id}")
    public CaptionInstruction getInstruction(@PathParam("id") String id) {
    	throwIfNotLicensed();
        Optional<CaptionInstruction> instruction = getPluginApp().getInstructionStore().getInstruction(id);
        // A missing id becomes a NotFoundException, which JAX-RS answers with 404.
        return instruction.orElseThrow(() -> new NotFoundException(id));
    }

    @DELETE
    @Path("/instructions/{id}")
    public void deleteInstruction(@PathParam("id") String id) {
    	throwIfNotLicensed();
        logger.info("Deleting instruction " + id);
        boolean removed = getPluginApp().getInstructionStore().removeInstruction(id);
        // The store's boolean return is the only signal of a missing id here, and it is turned
        // into a 404.
        if (!removed) {
            throw new NotFoundException(id);
        }
    }

    @DELETE
    @Path("/instructions")
    public void deleteAllInstructions() {
    	throwIfNotLicensed();
        logger.info("Deleting all instructions");
        getPluginApp().getInstructionStore().removeAllInstructions();
    }

    @GET
    @Path("/npetest")
    public void test() {
        // Always throws, and it skips the license check. No mapper in this code handles
        // NullPointerException.
        throw new NullPointerException("ej");
    }
    
    // Called first by each licensed endpoint. It resolves the plugin again and logs an error on
    // every refused call.
    private void throwIfNotLicensed() {
    	if (!getPluginApp().isLicensed()) {
    		logger.error("Stamp REST API is not functional without valid license");
    		throw new NotLicensedException();
    	}
    }

    private StampPlugin getPluginApp() {
        // The root Spring context is fetched from the servlet context on every call instead of
        // being cached. The plugin bean named "plugin.stamp" is then cast to StampPlugin.
        ApplicationContext appCtx = (ApplicationContext) servletContext.getAttribute(
        	WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

        return (StampPlugin) appCtx.getBean("plugin.stamp");
    }

}
