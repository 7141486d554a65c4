/*
 * Offers a quick fix for toolchain problem markers. findOtherMarkers keeps only the markers of the
 * toolchain problem type, so the workbench can apply the fix to several markers at once. run
 * treats the marker's resource as a project and asks ToolChainHelper to validate it. It deletes
 * the marker only when validation succeeds. Failures to read a marker type or to delete a marker
 * are logged instead of thrown.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.ArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

public class ToolchainMarkerResolution
    extends WorkbenchMarkerResolution
{
    @Override
    public String getDescription()
    {
        return "Open a dialog to change toolchain settings";
    }
    @Override
    public Image getImage()
    {
        return null;
    }
    @Override
    public String getLabel()
    {
        return "Change toolchain settings";
    }
    @Override
    public IMarker[] findOtherMarkers(IMarker[] markers)
    {
        // Offers this resolution for the toolchain problem markers only.
        ArrayList<IMarker> others = new ArrayList<>();
        // A marker whose type cannot be read is logged and left out, so the result can be shorter
        // than the input array.
        for (IMarker marker : markers) {
            try {
                if ("com.st.stm32cube.ide.mcu.toolchain.problem".equals(marker.getType())) {
                    others.add(marker);
                }
            } catch (CoreException e) {
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e);
            }
        }
        return others.toArray(new IMarker[others.size()]);
    }

    @Override
    public void run(IMarker marker)
    {
        // The marker must sit on a project resource, because the cast requires an IProject.
        IProject prj = (IProject) marker.getResource();
        // When validation fails, nothing is deleted and the marker keeps showing the problem.
        if(ToolChainHelper.validateProject(prj, true, true))
        {
            /* Now the project is validated, so delete the marker */
            try {
                marker.delete();
            } catch (CoreException e) {
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e);
            }
        }
    }
}
