package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

/**
 * Hands out the toolchain settings resolution for the toolchain problem marker.
 */
public class ToolchainMarkerResolutionGenerator
    implements IMarkerResolutionGenerator
{
    @Override
    public IMarkerResolution[] getResolutions(IMarker marker)
    {
        return new IMarkerResolution[] { new ToolchainMarkerResolution() };
    }
}
