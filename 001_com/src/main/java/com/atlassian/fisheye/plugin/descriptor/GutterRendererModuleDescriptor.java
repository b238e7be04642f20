/*
 * Plugin module descriptor whose module type is LineDecorator; it adds no behaviour of its own.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.fisheye.ui.filedecoration.LineDecorator;

public class GutterRendererModuleDescriptor extends BaseModuleDescriptor<LineDecorator> {
}
