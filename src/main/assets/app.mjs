window.CyraTroEvents = { receive() {} };
