/*
 * Command handler that logs a trace message and then calls SynchronizationUtil.synchronizeAll
 * whenever its command is executed.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class SynchronizeCommandHandler extends AbstractHandler {

    private static final Log log = Log.getInstance(SynchronizeCommandHandler.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        log.trace("SynchronizeHandler.execute()");
        SynchronizationUtil.synchronizeAll();
        // Null is returned because the command produces no result value.
        return null;
    }

}
