-- Part of the XMPP stand-in (stubs/prosody): adds the legacy XEP-0091 delay stamp
-- (<x xmlns="jabber:x:delay" stamp="..."/>) to a message stored for an offline user. The app reads
-- only that stamp to keep a replayed message's original time; prosody's mod_offline adds XEP-0203 only.
local datetime = require "util.datetime";

module:hook("message/offline/handle", function(event)
	local stanza = event.stanza;
	if stanza.name == "message" and not stanza:get_child("x", "jabber:x:delay") then
		stanza:tag("x", { xmlns = "jabber:x:delay", from = module.host, stamp = datetime.legacy() }):up();
	end
end, 10); -- before mod_offline stores it
